/*
 * Mirrors location updates into the repository's location telemetry state, each one replacing the
 * last.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class LocationTelemetryCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<LastKnownLocationState> {
    /**
     * Every update is passed to toUi.
     */
    override suspend fun emit(value: LastKnownLocationState) {
        // toUi runs with the repository as receiver.
        repository.mutableLocationTelemetry.value = with(repository) { value.toUi() }
    }
}
