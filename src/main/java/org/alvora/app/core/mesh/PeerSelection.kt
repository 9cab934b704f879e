/*
 * Holds the chosen peer ids, why they were chosen, and any ranked routes.
 */
package org.alvora.app.core.mesh

data class PeerSelection(
    val peerIds: List<String>,
    val reason: PeerSelectionReason,
    val rankedRoutes: List<TopologyRouteCandidate> = emptyList(),
)
