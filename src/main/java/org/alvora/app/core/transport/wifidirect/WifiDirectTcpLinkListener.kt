/*
 * Turns TCP link hub callbacks into transport state changes and mesh events for one run and one
 * hub generation. All callbacks except onFrame post their work through postForHub with the run id
 * and the hub from createdHub. onFrame instead offers each frame straight to eventChannel.
 * logicalLinkLedger pairs opens with closes, and it decides whether LinkOpened is announced and
 * whether a close is acted on.
 */
package org.alvora.app.core.transport.wifidirect

import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.TransportSendStatus

internal class WifiDirectTcpLinkListener(
    private val transport: WifiDirectMeshTransport,
    private val runId: Long,
    private val createdHub: () -> TcpLinkHub,
    private val hubGeneration: Long,
) : TcpLinkHub.Listener {
    override fun onListening(port: Int) = with(transport) {
        postForHub(runId, createdHub()) {
            detail = "Group owner TCP server listening on port $port"
            publishSnapshot()
        }
    }

    override fun onLinkReady(
        remotePeerId: String,
        linkId: Long,
    ) = with(transport) {
        postForHub(runId, createdHub()) {
            // Only a true result here leads to a LinkOpened event below. When it is false, state
            // and the snapshot are still refreshed.
            val isNewGeneration = logicalLinkLedger.open(remotePeerId, hubGeneration, linkId)
            learnPeerFromHello(remotePeerId)
            helloVerifiedCurrentGroup = true
            // A verified hello ends the wait for a group link, so the timeout job is cancelled and
            // dropped.
            groupLinkTimeoutJob?.cancel()
            groupLinkTimeoutJob = null
            peers[remotePeerId]?.apply {
                failureCount = 0
                retryNotBeforeMillis = 0L
            }
            // Now that a link exists, the connect attempt is closed out, and the failure counters
            // and recovery flags below are reset to zero.
            invalidateConnectAttempt(clearPeer = true)
            lastLinkedPeerId = remotePeerId
            setupFailureCount = 0
            recoveryFailureCount = 0
            dnsSdRearmAttempts = 0
            groupRecoveryPending = false
            phase = MeshTransportPhase.LINKED
            // A frequency of zero or less is treated as not reported.
            detail = if (operatingFrequencyMhz > 0) {
                "Framed 2.4 GHz Wi-Fi Direct link active"
            } else {
                "Wi-Fi Direct link active; Android did not report channel frequency"
            }
            logTransport("link_opened", peerId = remotePeerId)
            publishSnapshot()
            if (isNewGeneration) {
                emitCritical(
                    MeshTransportEvent.LinkOpened(
                        peerId = remotePeerId,
                        linkId = linkId,
                        localIsGroupOwner = localIsGroupOwner,
                    ),
                )
            }
        }
    }

    override fun onFrame(
        remotePeerId: String,
        frame: ByteArray,
    ) = with(transport) {
        // trySend does not suspend. If the channel is full or closed, the frame is not retried and
        // overflow is signalled for this run and hub.
        if (eventChannel.trySend(
                MeshTransportEvent.FrameReceived(
                    peerId = remotePeerId,
                    frame = frame,
                    receivedAtMillis = clock(),
                ),
            ).isFailure
        ) {
            signalEventOverflow(runId, createdHub())
        }
    }

    override fun onSendResult(
        remotePeerId: String,
        requestId: Long,
        acknowledged: Boolean,
        detail: String,
    ) = with(transport) {
        postForHub(runId, createdHub()) {
            emitCritical(
                MeshTransportEvent.SendStatusChanged(
                    requestId = requestId,
                    peerId = remotePeerId,
                    status = if (acknowledged) {
                        TransportSendStatus.ACKNOWLEDGED
                    } else {
                        TransportSendStatus.FAILED
                    },
                    detail = detail,
                ),
            )
        }
    }

    override fun onLinkClosed(
        remotePeerId: String?,
        linkId: Long,
        detail: String,
    ) = with(transport) {
        postForHub(runId, createdHub()) {
            // A null peer id, or a close for a link the ledger no longer holds as current, is only
            // logged as stale.
            if (remotePeerId != null && logicalLinkLedger.closeIfCurrent(remotePeerId, hubGeneration, linkId)) {
                logTransport("link_closed", detail, remotePeerId)
                emitCritical(
                    MeshTransportEvent.LinkClosed(
                        peerId = remotePeerId,
                        linkId = linkId,
                        detail = detail,
                    ),
                )
                publishSnapshot()
                // When no peers remain linked, the group is torn down and restarted with backoff.
                // While other peers are still linked, the group stays up.
                if (createdHub().linkedPeers().isEmpty()) {
                    teardownGroupAndRestart(
                        runId = runId,
                        reason = "Last TCP link closed",
                        applyBackoff = true,
                    )
                }
            } else {
                logTransport("stale_link_close_ignored", detail, remotePeerId)
            }
        }
    }

    override fun onPeerRejected(
        remotePeerId: String,
        detail: String,
    ) = with(transport) {
        postForHub(runId, createdHub()) {
            // Unlike onFailure, this error passes false and triggers no teardown.
            emitNonCritical(
                MeshTransportEvent.Error(
                    "HELLO_IDENTITY_REJECTED",
                    "$remotePeerId: $detail",
                    false,
                ),
            )
        }
    }

    override fun onFailure(detail: String) = with(transport) {
        postForHub(runId, createdHub()) {
            logTransport("tcp_hub_failed", detail)
            emitNonCritical(MeshTransportEvent.Error("TCP_LINK_FAILED", detail, true))
            // Any hub failure restarts the whole group with backoff.
            teardownGroupAndRestart(runId, detail, applyBackoff = true)
        }
    }
}
