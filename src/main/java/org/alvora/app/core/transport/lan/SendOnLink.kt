/*
 * Queues a frame for a linked peer. It rejects the frame if the transport is stopped, there is no
 * hub, or the peer has no entry in currentLinkIds. Otherwise it hands the frame to the hub under a
 * new request id. If the hub accepts it, a QUEUED status event with that same id is posted and
 * returned as Queued.
 */
package org.alvora.app.core.transport.lan

import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportSendStatus

private fun sendOnLink(
    transport: LanMeshTransport,
    peerId: String,
    frame: ByteArray,
): TransportEnqueueResult {
    if (!transport.running) return TransportEnqueueResult.Rejected("Transport stopped")
    val hub = transport.linkHub
        ?: return TransportEnqueueResult.Rejected("No TCP listener")
    if (!transport.currentLinkIds.containsKey(peerId)) {
        return TransportEnqueueResult.Rejected("Peer is not linked")
    }
    // The id is taken before sendTo, so the hub send, the status event and the result all share
    // it.
    val requestId = transport.nextRequestId()
    val accepted = hub.sendTo(peerId, requestId, frame)
    if (!accepted) return TransportEnqueueResult.Rejected("Peer link queue is full or closed")
    // The status event is posted only after the hub accepts the frame. Every rejection returns
    // without posting an event.
    transport.enqueueMetadata(
        MeshTransportEvent.SendStatusChanged(
            requestId = requestId,
            peerId = peerId,
            status = TransportSendStatus.QUEUED,
            detail = "Queued on authenticated Wi-Fi LAN link",
        ),
    )
    return TransportEnqueueResult.Queued(requestId)
}
