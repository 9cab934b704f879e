/*
 * Holds one process-wide UiRepository, which must be installed before the UI calls get.
 */
package org.alvora.app.ui.data

object UiRepositoryProvider {
    /**
     * Volatile, so a repository installed on one thread is visible to others.
     */
    @Volatile
    private var repository: UiRepository? = null

    fun get(): UiRepository {
        // Throws IllegalStateException if nothing is installed, including after clearForTests.
        return checkNotNull(repository) {
            "AlvoRa production runtime was not installed before the UI was created"
        }
    }

    fun install(runtimeRepository: UiRepository) {
        repository = runtimeRepository
    }

    fun clearForTests() {
        repository = null
    }
}
