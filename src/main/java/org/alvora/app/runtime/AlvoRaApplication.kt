/*
 * Builds the RuntimeGraph once at process start and hands its repository to UiRepositoryProvider,
 * which onTerminate clears again.
 */
package org.alvora.app.runtime

import android.app.Application

import org.alvora.app.ui.data.UiRepositoryProvider

class AlvoRaApplication : Application() {
    lateinit var runtimeGraph: RuntimeGraph
        private set

    override fun onCreate() {
        super.onCreate()
        runtimeGraph = RuntimeGraph.create(this)
        // Runs after the graph exists, since install needs its repository.
        UiRepositoryProvider.install(runtimeGraph.repository)
    }

    override fun onTerminate() {
        UiRepositoryProvider.clearForTests()
        super.onTerminate()
    }
}
