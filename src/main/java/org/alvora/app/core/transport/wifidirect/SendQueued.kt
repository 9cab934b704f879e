/*
 * Checks a send request and hands the frame to the current TCP link hub. It returns Rejected with
 * a reason at the first check that fails, or Queued with a fresh request id. The checks run in
 * order: the transport is running, the peer id is not empty, the frame is 1..maximumFrameBytes
 * long, a hub exists, and the hub accepts the frame.
 */
package org.alvora.app.core.transport.wifidirect

import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportSendStatus

internal suspend fun WifiDirectMeshTransport.sendQueued(
    safePeerId: String,
    safeFrame: ByteArray,
): TransportEnqueueResult {
    if (!running) return TransportEnqueueResult.Rejected("Transport stopped")
    if (safePeerId.isEmpty()) return TransportEnqueueResult.Rejected("peerId is required")
    if (safeFrame.isEmpty() || safeFrame.size > config.maximumFrameBytes) {
        return TransportEnqueueResult.Rejected("Frame size is out of range")
    }
    val hub = linkHub ?: return TransportEnqueueResult.Rejected("No TCP link is ready")
    // The id is taken before the hub is asked, so a frame the hub refuses still uses up one id.
    val requestId = nextRequestId()
    if (!hub.sendTo(safePeerId, requestId, safeFrame)) {
        return TransportEnqueueResult.Rejected("Peer is not linked or queue is full")
    }
    // QUEUED is emitted only after the hub has accepted the frame, so callers never see it for a
    // rejected send.
    emitCritical(
        MeshTransportEvent.SendStatusChanged(
            requestId = requestId,
            peerId = safePeerId,
            status = TransportSendStatus.QUEUED,
            detail = "Queued on bounded framed TCP link",
        ),
    )
    return TransportEnqueueResult.Queued(requestId)
}
