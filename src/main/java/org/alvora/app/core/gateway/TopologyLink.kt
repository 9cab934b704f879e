/*
 * Records one neighbor link-quality observation and validates it on construction: each present
 * metric must be finite and in range, null metrics skip their check, and any violation throws
 * IllegalArgumentException.
 */
package org.alvora.app.core.gateway

/**
 * A compact neighbor-link quality observation.
 */
data class TopologyLink(
    val neighborNodeId: String,
    val neighborWireNodeId: String,
    val signalDbm: Int? = null,
    val snrDb: Double? = null,
    val packetDeliveryRatio: Double? = null,
    val signalStdDevDb: Double? = null,
    val bidirectional: Boolean,
    val observedAtMillis: Long,
) {
    init {
        requireNodePair(neighborNodeId, neighborWireNodeId)
        // Signal range -127..0 is inclusive, so -127 passes and 1 throws.
        require(signalDbm == null || signalDbm in -127..0)
        require(
            snrDb == null ||
                (snrDb.isFinite() && snrDb in -50.0..100.0),
        )
        require(
            packetDeliveryRatio == null ||
                (packetDeliveryRatio.isFinite() && packetDeliveryRatio in 0.0..1.0),
        )
        require(
            signalStdDevDb == null ||
                (signalStdDevDb.isFinite() && signalStdDevDb in 0.0..100.0),
        )
        // Zero or negative timestamps throw.
        require(observedAtMillis > 0)
    }
}
