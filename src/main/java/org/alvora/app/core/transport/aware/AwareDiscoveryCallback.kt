/*
 * Handles Wi-Fi Aware discovery callbacks for one publish or subscribe session and posts each one
 * onto the transport through postForRun for its run. Every handler first checks isActiveStack with
 * the run and generation captured at construction. Callbacks from a replaced stack are therefore
 * dropped, and a session that starts late is closed. The publisher flag decides which session role
 * is accepted and keeps discovery and loss events on the subscriber side. Send results clear
 * in-flight flags only on the peer or responder entry whose transaction nonce matches the sent
 * message, and a failure also sets a five-second retry delay.
 */
package org.alvora.app.core.transport.aware

import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeDiscoverySession

import org.alvora.app.core.transport.MeshTransportEvent

internal class AwareDiscoveryCallback(
    private val transport: AwareMeshTransport,
    private val runId: Long,
    private val publisher: Boolean,
    private val generation: Long,
) : DiscoverySessionCallback() {
    override fun onPublishStarted(session: PublishDiscoverySession) {
        with(transport) {
            postForRun(runId) {
                // A session of the wrong role, or one that starts after its stack was replaced, is
                // closed instead of stored. runCatching keeps a failing close from escaping the
                // posted block.
                if (!publisher || !isActiveStack(runId, generation)) {
                    runCatching { session.close() }
                    return@postForRun
                }
                // The session is stored before updateDiscoveryReadyState runs, so that call sees
                // it.
                publishSession = session
                updateDiscoveryReadyState(runId, generation)
            }
        }
    }

    override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
        with(transport) {
            postForRun(runId) {
                // This mirrors the publish case: only a subscriber instance of the current stack
                // keeps its subscribe session.
                if (publisher || !isActiveStack(runId, generation)) {
                    runCatching { session.close() }
                    return@postForRun
                }
                subscribeSession = session
                updateDiscoveryReadyState(runId, generation)
            }
        }
    }

    override fun onSessionConfigFailed() {
        with(transport) {
            postForRun(runId) {
                if (!isActiveStack(runId, generation)) {
                    return@postForRun
                }
                // A configuration failure restarts the whole Aware stack for this run. The
                // generation check keeps a failure from an old session from restarting a newer
                // stack.
                restartAwareStack(runId, "Wi-Fi Aware discovery configuration failed")
            }
        }
    }

    override fun onSessionTerminated() {
        with(transport) {
            postForRun(runId) {
                if (!isActiveStack(runId, generation)) {
                    return@postForRun
                }
                restartAwareStack(runId, "Wi-Fi Aware discovery session terminated")
            }
        }
    }

    override fun onServiceDiscovered(
        peerHandle: PeerHandle,
        serviceSpecificInfo: ByteArray?,
        matchFilter: MutableList<ByteArray>?,
    ) {
        with(transport) {
            postForRun(runId) {
                // Only the subscriber handles discovered services. A discovery without
                // service-specific info ends the block early, because handleDiscoveredPeer needs
                // that payload.
                if (!publisher && isActiveStack(runId, generation)) {
                    handleDiscoveredPeer(runId, generation, peerHandle, serviceSpecificInfo ?: return@postForRun)
                }
            }
        }
    }

    override fun onServiceLost(peerHandle: PeerHandle, reason: Int) {
        with(transport) {
            postForRun(runId) {
                if (!publisher && isActiveStack(runId, generation)) {
                    // Losing a service matters only on the subscriber side, which is where
                    // discovered peers are handled.
                    handleServiceLost(peerHandle)
                }
            }
        }
    }

    override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
        with(transport) {
            postForRun(runId) {
                if (!isActiveStack(runId, generation)) {
                    return@postForRun
                }
                // Control messages are handled in both roles, and the publisher flag tells the
                // handler which side received the message.
                handleControlMessage(runId, generation, publisher, peerHandle, message)
            }
        }
    }

    override fun onMessageSendSucceeded(messageId: Int) {
        with(transport) {
            postForRun(runId) {
                if (!isActiveStack(runId, generation)) {
                    return@postForRun
                }
                // Removing the entry means each message id is settled once. An unknown or already
                // settled id is ignored.
                val pending = pendingControls.remove(messageId) ?: return@postForRun
                when (pending.kind) {
                    AwareControlKind.CONNECT_REQUEST -> {
                        val state = peers[pending.peerId]
                        // The nonce comparison keeps a late success for an earlier connect attempt
                        // from clearing the flag of a newer attempt to the same peer.
                        if (state != null && state.pendingConnectNonce == pending.transactionNonce) {
                            state.controlInFlight = false
                        }
                    }
                    AwareControlKind.CONNECT_READY -> {
                        val responder = pendingResponderPeers[pending.peerId]
                            ?.takeIf { it.transactionNonce == pending.transactionNonce }
                        // A success for an older responder transaction leaves the current
                        // responder's readyInFlight untouched.
                        responder?.readyInFlight = false
                    }
                    // Discovery messages keep no per-peer state, so their success needs no
                    // bookkeeping.
                    AwareControlKind.DISCOVERY -> Unit
                }
            }
        }
    }

    override fun onMessageSendFailed(messageId: Int) {
        with(transport) {
            postForRun(runId) {
                if (!isActiveStack(runId, generation)) {
                    return@postForRun
                }
                val pending = pendingControls.remove(messageId) ?: return@postForRun
                // The retry time is the current clock plus 5000 ms. For example, a failure at
                // clock 10_000 gives a retry time of 15_000.
                val retryAt = clock().saturatingAdd(5_000L)
                when (pending.kind) {
                    AwareControlKind.CONNECT_REQUEST -> {
                        val state = peers[pending.peerId]
                        if (state != null && state.pendingConnectNonce == pending.transactionNonce) {
                            state.controlInFlight = false
                            // Clearing the nonce drops this connect attempt, so later results for
                            // it no longer match the peer state.
                            state.pendingConnectNonce = null
                            state.retryNotBeforeMillis = retryAt
                        }
                    }
                    AwareControlKind.CONNECT_READY -> {
                        val responder = pendingResponderPeers[pending.peerId]
                            ?.takeIf { it.transactionNonce == pending.transactionNonce }
                        // The responder keeps its transaction nonce; only the ready flag and the
                        // retry time change.
                        if (responder != null) {
                            responder.readyInFlight = false
                            responder.retryNotBeforeMillis = retryAt
                        }
                    }
                    AwareControlKind.DISCOVERY -> Unit
                }
                // Every failed kind, discovery included, is reported as a retrying error before
                // the snapshot is republished.
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "AWARE_CONTROL_SEND_FAILED",
                        detail = "Wi-Fi Aware ${pending.kind.name.lowercase()} failed for ${pending.peerId}",
                        retrying = true,
                    ),
                )
                publishSnapshot()
            }
        }
    }
}
