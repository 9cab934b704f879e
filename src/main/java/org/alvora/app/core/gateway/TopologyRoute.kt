/*
 * Holds one observed route to a gateway as an immutable value, and rejects out-of-bounds fields at
 * construction by throwing IllegalArgumentException from require. Optional metrics may be null and
 * are checked only when present, and the lease id is tied to the server reachability state.
 */
package org.alvora.app.core.gateway

data class TopologyRoute(
    val gatewayNodeId: String,
    val gatewayWireNodeId: String,
    val pathId: String,
    val hopCount: Int,
    val bottleneckSignalDbm: Int? = null,
    val bottleneckLinkQuality: Double? = null,
    val signalStability: Double? = null,
    val loadRatio: Double? = null,
    val queueDelayMillis: Long? = null,
    val independentPathCount: Int? = null,
    val sharedBridgeNodeIds: List<String> = emptyList(),
    val freshnessSeconds: Long,
    val gatewayReachability: GatewayReachability,
    val serverReachability: ServerReachability,
    val gatewayLeaseId: String? = null,
    val observedAtMillis: Long,
) {
    init {
        requireNodePair(gatewayNodeId, gatewayWireNodeId)
        // The regex must match the whole id: 8 to 80 letters, digits, dots, underscores, colons or
        // hyphens, so a 7-character id fails.
        require(pathId.matches(PATH_ID)) { "pathId is outside the server contract" }
        require(hopCount in 0..MAX_HOPS)
        bottleneckSignalDbm?.let { require(it in -127..0) }
        requireUnitInterval(bottleneckLinkQuality, "bottleneckLinkQuality")
        requireUnitInterval(signalStability, "signalStability")
        requireUnitInterval(loadRatio, "loadRatio")
        queueDelayMillis?.let { require(it in 0..MAX_QUEUE_DELAY_MILLIS) }
        independentPathCount?.let { require(it in 1..MAX_INDEPENDENT_PATHS) }
        require(sharedBridgeNodeIds.size <= MAX_SHARED_BRIDGES)
        // Rejects duplicate bridge ids: [a, b, a] has 2 distinct entries against a size of 3.
        require(sharedBridgeNodeIds.distinct().size == sharedBridgeNodeIds.size)
        sharedBridgeNodeIds.forEach(::requirePublicNodeId)
        require(freshnessSeconds in 0..MAX_FRESHNESS_SECONDS)
        require(observedAtMillis > 0)
        // A LEASED server route needs a LIVE gateway and a lease id matching LEASE_ID, while every
        // other state must carry no lease id.
        if (serverReachability == ServerReachability.LEASED) {
            require(gatewayReachability == GatewayReachability.LIVE)
            require(gatewayLeaseId != null && LEASE_ID.matches(gatewayLeaseId))
        } else {
            require(gatewayLeaseId == null) {
                "A gateway lease must only be attached to a leased server route"
            }
        }
    }

    private companion object {
        const val MAX_HOPS = 32
        const val MAX_SHARED_BRIDGES = 8
        const val MAX_INDEPENDENT_PATHS = 32
        /**
         * 86,400 seconds is one day, and MAX_QUEUE_DELAY_MILLIS is that same day in milliseconds.
         */
        const val MAX_FRESHNESS_SECONDS = 86_400L
        const val MAX_QUEUE_DELAY_MILLIS = 86_400_000L
        val PATH_ID = Regex("[A-Za-z0-9._:-]{8,80}")
    }
}
