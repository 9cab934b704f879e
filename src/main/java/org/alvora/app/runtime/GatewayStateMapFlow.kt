package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Turns every gateway state update into a Unit tick.
internal class GatewayStateMapFlow(
    private val upstream: Flow<AutomaticGatewayState?>,
) : Flow<Unit> {
    /**
     * Each collect subscribes upstream afresh with its own collector; nothing is cached.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(GatewayStateMapCollector(collector))
    }
}
