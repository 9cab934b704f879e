/*
 * One route to a destination node through a next-hop peer; the signal, stability, load, battery
 * and bridge values may be null.
 */
package org.alvora.app.core.mesh

data class TopologyRouteCandidate(
    val destinationNodeId: String,
    val nextHopPeerId: String,
    val hopCount: Int,
    val serverRouteClass: ServerRouteClass,
    val bottleneckSignalDbm: Int?,
    val signalStability: Double?,
    val loadRatio: Double?,
    val batteryPercent: Int?,
    val freshnessMillis: Long,
    val bridgeNodeId: String?,
)
