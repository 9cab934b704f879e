/*
 * Queues topology telemetry on the graph for each received tick.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class TopologyTelemetryCollector(
    private val scope: CoroutineScope,
    private val graph: RuntimeGraph,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Failures are discarded, so later ticks still queue.
        runCatching { graph.queueTopologyTelemetry() }
    }
}
