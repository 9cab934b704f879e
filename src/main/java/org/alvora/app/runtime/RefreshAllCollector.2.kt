package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshAllCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is ignored, and messages are always included.
        repository.refreshAll(includeMessages = true)
    }
}
