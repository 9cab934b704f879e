package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class DecodedCacheRefreshCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Every emitted value invalidates the cached decoded messages before refreshing.
        repository.refreshMutex.withLock { repository.decodedMessageCache.clear() }
        // The lock covers only the clear and is released before refreshAll; messages are refreshed
        // only when they have subscribers.
        repository.refreshAll(includeMessages = repository.hasMessageSubscribers())
    }
}
