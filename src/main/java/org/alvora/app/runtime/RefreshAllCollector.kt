package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

private class RefreshAllCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<Unit> {
    /**
     * Every tick triggers a full refresh; the Unit value itself is ignored.
     */
    override suspend fun emit(value: Unit) {
        repository.refreshAll(false)
    }
}
