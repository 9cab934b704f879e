package org.alvora.app.core.mesh

import org.alvora.app.core.store.NodeObservation

/**
 * Local topology evidence used when choosing among relays.
 *
 * [mappingWarmupMillis] is the length of the initial observation window after session start.
 */
data class TopologyRoutingContext(
    val linkedPeerIds: Set<String>,
    val nodeObservations: List<NodeObservation>,
    val localGatewayAvailable: Boolean,
    val nowMillis: Long,
    val mappingWarmupMillis: Long = TopologyRouteSelection.DEFAULT_MAPPING_WARMUP_MILLIS,
) {
    /**
     * Negative clock or window values fail at construction. Zero passes for both.
     */
    init {
        require(nowMillis >= 0)
        require(mappingWarmupMillis >= 0)
    }
}
