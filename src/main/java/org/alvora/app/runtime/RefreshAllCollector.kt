package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshAllCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<Unit> {
    /**
     * Every tick refreshes everything but the messages; the Unit value itself is ignored.
     */
    override suspend fun emit(value: Unit) {
        repository.refreshAll(false)
    }
}

internal class RefreshMessagesCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is ignored, and messages are always included.
        repository.refreshAll(includeMessages = true)
    }
}
