package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

private class LocationTelemetryCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<LastKnownLocationState?> {
    /**
     * Null updates are passed to toUi too, not filtered out here.
     */
    override suspend fun emit(value: LastKnownLocationState?) {
        repository.mutableLocationTelemetry.value = repository.toUi(value)
    }
}
