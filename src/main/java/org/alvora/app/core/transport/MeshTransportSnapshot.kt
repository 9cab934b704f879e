package org.alvora.app.core.transport

/**
 * Defaults describe a transport that has not started. updatedAtMillis is read at construction, so
 * copy() keeps the old timestamp unless a new one is passed.
 */
data class MeshTransportSnapshot(
    val phase: MeshTransportPhase = MeshTransportPhase.STOPPED,
    val detail: String = "Not started",
    val running: Boolean = false,
    val localPeerId: String? = null,
    val localIsGroupOwner: Boolean = false,
    val connectingPeerId: String? = null,
    val discoveredPeers: List<TransportPeer> = emptyList(),
    val linkedPeerIds: Set<String> = emptySet(),
    // Set while queued sends are waiting for a bearer.
    val awaitingBearer: Boolean = false,
    /**
     * Operating frequency (MHz) the transport is currently on, or `0` while
     * no band is active.
     */
    val operatingFrequencyMhz: Int = 0,
    /**
     * Snapshot of the active bearer's diagnostics.
     */
    val diagnostics: MeshTransportDiagnostics = MeshTransportDiagnostics(),
    val updatedAtMillis: Long = System.currentTimeMillis(),
)
