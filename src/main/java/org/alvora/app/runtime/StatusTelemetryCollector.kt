/*
 * For each snapshot taken while running, queues status telemetry for the snapshot's gateway state
 * and then the latest location.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class StatusTelemetryCollector(private val graph: RuntimeGraph) : FlowCollector<TelemetryRuntimeSnapshot> {
    override suspend fun emit(value: TelemetryRuntimeSnapshot) {
        if (!value.running) return
        graph.queueStatusTelemetry(value.gateway)
        graph.queueLatestLocation(false)
    }
}
