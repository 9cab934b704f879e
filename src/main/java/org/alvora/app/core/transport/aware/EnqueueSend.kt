/*
 * Queues one outbound frame for a linked peer on the TCP link hub and reports it as queued. The
 * checks run in order: transport running, peer present in currentLinkIds, hub present, and hub
 * accepting the frame. The first failure returns Rejected with its reason and emits no event. The
 * QUEUED metadata event is emitted only after sendTo succeeds.
 */
package org.alvora.app.core.transport.aware

import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportSendStatus

internal suspend fun AwareMeshTransport.enqueueSend(
    safePeerId: String,
    safeFrame: ByteArray,
): TransportEnqueueResult {
    if (!running) return TransportEnqueueResult.Rejected("Transport stopped")
    if (!currentLinkIds.containsKey(safePeerId)) {
        return TransportEnqueueResult.Rejected("Peer is not linked")
    }
    val hub = linkHub ?: return TransportEnqueueResult.Rejected("No TCP link hub")
    // The id is drawn before sendTo, so a send the hub refuses still uses up one request id.
    val requestId = nextRequestId()
    if (!hub.sendTo(safePeerId, requestId, safeFrame)) {
        return TransportEnqueueResult.Rejected("Peer link queue is full or closed")
    }
    emitMetadata(
        MeshTransportEvent.SendStatusChanged(
            requestId = requestId,
            peerId = safePeerId,
            status = TransportSendStatus.QUEUED,
            detail = "Queued on authenticated Wi-Fi Aware link",
        ),
    )
    return TransportEnqueueResult.Queued(requestId)
}
