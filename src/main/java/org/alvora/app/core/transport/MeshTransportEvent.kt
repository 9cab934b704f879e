/*
 * Defines a closed set of events that a mesh transport reports, covering peer discovery and loss,
 * link opening and closing, received frames, send status changes, consent hints and errors, so a
 * `when` over them can be exhaustive.
 */
package org.alvora.app.core.transport

sealed interface MeshTransportEvent {
    data class PeerDiscovered(val peer: TransportPeer) : MeshTransportEvent

    data class PeerLost(val peerId: String) : MeshTransportEvent

    data class LinkOpened(
        val peerId: String,
        val linkId: Long,
        val localIsGroupOwner: Boolean,
    ) : MeshTransportEvent

    data class FrameReceived(
        val peerId: String,
        val frame: ByteArray,
        val receivedAtMillis: Long,
    ) : MeshTransportEvent

    data class SendStatusChanged(
        val requestId: Long,
        val peerId: String,
        val status: TransportSendStatus,
        val detail: String,
    ) : MeshTransportEvent

    data class SystemConsentMayBeRequired(val peerId: String) : MeshTransportEvent

    data class Error(
        val code: String,
        val detail: String,
        val retrying: Boolean,
    ) : MeshTransportEvent

    /**
     * Unlike the other peer events, peerId is nullable here, so a closed link may carry no peer
     * identity and only its linkId.
     */
    data class LinkClosed(
        val peerId: String?,
        val linkId: Long,
        val detail: String,
    ) : MeshTransportEvent
}
