/*
 * Data holder for one node's identity, evidence level, report timing, mesh route, signal and
 * capabilities within an incident namespace.
 */
package org.alvora.app.core.store

data class NodeObservation(
    val incidentNamespace: String,
    val nodeId: String,
    val displayName: String,
    val evidence: NodeEvidence,
    val lastDirectSeenMillis: Long?,
    val lastReportedMillis: Long,
    val reportExpiresMillis: Long,
    val viaNodeId: String?,
    val hopCount: Int?,
    val signalDbm: Int?,
    val capabilitiesJson: String,
    val directLinked: Boolean,
)
