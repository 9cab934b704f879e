/*
 * Reacts to each store change by waiting a fixed delay, then refreshing the repository, fetching
 * messages only while someone subscribes to them.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.delay
import org.alvora.app.core.store.StoreChange

internal class StoreChangeRefresher(
    private val repository: RuntimeUiRepository,
) : suspend (StoreChange) -> Unit {
    override suspend fun invoke(change: StoreChange) {
        delay(RuntimeUiRepository.STORE_CHANGE_DEBOUNCE_MILLIS)
        repository.refreshAll(includeMessages = repository.hasMessageSubscribers())
    }
}
