/*
 * Merges a stored node observation with an incoming one into a single record. It derives the
 * merged evidence, direct-link flag, last direct sighting and signal, and clears the route when
 * the node is linked. With no current record, the incoming one is normalized and returned.
 * Otherwise both must share namespace and node id, and the newer report supplies display name,
 * expiry, route and capabilities.
 */
package org.alvora.app.core.store

fun mergeNodeObservation(
    current: NodeObservation?,
    incoming: NodeObservation,
): NodeObservation {
    // A first sighting keeps its own data, falling to DIRECT_PREVIOUS when unlinked but previously
    // seen directly or not marked mesh-only.
    if (current == null) {
        val incomingDirect = incoming.directLinked
        return incoming.copy(
            evidence =
                when {
                    incomingDirect -> NodeEvidence.DIRECT_ACTIVE
                    incoming.lastDirectSeenMillis != null ||
                        incoming.evidence != NodeEvidence.REPORTED_VIA_MESH -> NodeEvidence.DIRECT_PREVIOUS
                    else -> NodeEvidence.REPORTED_VIA_MESH
                },
            viaNodeId = if (incomingDirect) null else incoming.viaNodeId,
        )
    }
    // require throws IllegalArgumentException when the two records describe different namespaces
    // or nodes.
    require(current.incidentNamespace == incoming.incidentNamespace)
    require(current.nodeId == incoming.nodeId)

    // On equal timestamps incomingNewer is false, so current metadata wins ties.
    val incomingNewer = incoming.lastReportedMillis > current.lastReportedMillis
    val metadata = if (incomingNewer) incoming else current
    val directLinked = current.directLinked || incoming.directLinked
    // A stale, unlinked incoming sighting is dropped so it cannot advance the time; current 500
    // plus an older unlinked incoming 900 keeps 500.
    val lastDirectSeen =
        listOfNotNull(
            current.lastDirectSeenMillis,
            incoming.lastDirectSeenMillis.takeIf { incomingNewer || incoming.directLinked },
        ).maxOrNull()
    val hasDirectEvidence =
        lastDirectSeen != null ||
            current.evidence != NodeEvidence.REPORTED_VIA_MESH ||
            incoming.evidence != NodeEvidence.REPORTED_VIA_MESH
    val signal =
        when {
            // Incoming signal wins when it is linked and either newer or replacing an unlinked
            // current; otherwise a linked current keeps its reading.
            incoming.directLinked && (incomingNewer || !current.directLinked) -> incoming.signalDbm
            current.directLinked -> current.signalDbm
            else -> metadata.signalDbm
        }

    return NodeObservation(
        incidentNamespace = current.incidentNamespace,
        nodeId = current.nodeId,
        displayName = metadata.displayName,
        evidence =
            when {
                // Linking is sticky, so once either side is linked the merge stays DIRECT_ACTIVE
                // with via and hop cleared.
                directLinked -> NodeEvidence.DIRECT_ACTIVE
                hasDirectEvidence -> NodeEvidence.DIRECT_PREVIOUS
                else -> NodeEvidence.REPORTED_VIA_MESH
            },
        lastDirectSeenMillis = lastDirectSeen,
        lastReportedMillis = maxOf(current.lastReportedMillis, incoming.lastReportedMillis),
        reportExpiresMillis = metadata.reportExpiresMillis,
        viaNodeId = if (directLinked) null else metadata.viaNodeId,
        hopCount = if (directLinked) null else metadata.hopCount,
        signalDbm = signal,
        capabilitiesJson = metadata.capabilitiesJson,
        directLinked = directLinked,
    )
}
