/*
 * Network callback for an initiator-side Wi-Fi Aware data-path request to one peer. Each handler
 * is posted through postForRun(runId) and then checks that the lease for this generation, peer and
 * callback is still current, so events from an older request are dropped. onAvailable records the
 * network, and onCapabilitiesChanged validates the responder's endpoint and starts a single TCP
 * dial through linkHub. Invalid endpoints, dial failure, loss and unavailability each release the
 * lease and mark the peer for retry.
 */
package org.alvora.app.core.transport.aware

import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.system.OsConstants
import kotlin.jvm.internal.Ref
import org.alvora.app.core.transport.MeshTransportEvent

/**
 * callbackRef is filled in after construction; each handler reads it to match the lease and throws
 * UninitializedPropertyAccessException if it is still empty.
 */
internal class RequestInitiatorDataPathCallback(
    private val transport: AwareMeshTransport,
    private val runId: Long,
    private val generation: Long,
    private val peerId: String,
    private val callbackRef: Ref.ObjectRef<NetworkCallback>,
) : NetworkCallback() {
    override fun onAvailable(network: Network) {
        transport.postForRun(runId) {
            val currentCallback = callbackRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property callback has not been initialized")
            // A null lease means this callback no longer owns the peer's request, so the event is
            // ignored.
            val lease = transport.currentInitiatorLease(generation, peerId, currentCallback) ?: return@postForRun
            lease.network = network
            transport.publishSnapshot()
        }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        transport.postForRun(runId) {
            val currentCallback = callbackRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property callback has not been initialized")
            val lease = transport.currentInitiatorLease(generation, peerId, currentCallback) ?: return@postForRun
            // This pins the lease to the first Network it records, so capability updates for any
            // other Network are ignored.
            if (lease.network != null && lease.network != network) return@postForRun
            lease.network = network
            val endpoint = transport.validateAwareCapabilities(
                network,
                capabilities,
                peerId,
            ) ?: return@postForRun
            // Capabilities can change many times, so this flag keeps the dial to one per lease
            // while the network is still recorded above.
            if (lease.dialStarted) return@postForRun
            // For example, port 0, port 70000 or a non-TCP protocol fails here and ends the lease
            // with a retry.
            if (endpoint.transportProtocol != OsConstants.IPPROTO_TCP ||
                endpoint.port !in 1..65535
            ) {
                transport.releaseInitiatorLease(peerId, "Aware responder omitted a valid TCP endpoint")
                transport.markPeerRetry(peerId, "Aware responder published an invalid TCP endpoint")
                return@postForRun
            }
            val peerIpv6 = endpoint.peerIpv6Addr
            if (peerIpv6 == null) {
                val reason = "Aware responder omitted its IPv6 endpoint"
                transport.releaseInitiatorLease(peerId, reason)
                transport.markPeerRetry(peerId, reason)
                return@postForRun
            }
            // This is set before dialing, so later capability events skip the dial even while it
            // is still pending.
            lease.dialStarted = true
            // The socket comes from network.socketFactory, which binds it to the Aware network
            // rather than the default route.
            transport.linkHub?.dial(
                remoteAddress = peerIpv6,
                expectedRemotePeerId = peerId,
                port = endpoint.port,
                timeoutMillis = transport.config.connectTimeoutMillis,
                socketFactory = { network.socketFactory.createSocket() },
                onDialFailure = { reason ->
                    transport.postForRun(runId) {
                        val callbackForLease = callbackRef.element
                            ?: throw UninitializedPropertyAccessException("lateinit property callback has not been initialized")
                        // The failure arrives later, so the lease is checked again; a stale dial's
                        // failure must not release a newer lease.
                        if (transport.currentInitiatorLease(generation, peerId, callbackForLease) != null) {
                            transport.releaseInitiatorLease(peerId, reason)
                            transport.markPeerRetry(peerId, reason)
                        }
                    }
                },
            )
        }
    }

    override fun onLost(network: Network) {
        transport.postForRun(runId) {
            val currentCallback = callbackRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property callback has not been initialized")
            transport.currentInitiatorLease(generation, peerId, currentCallback) ?: return@postForRun
            // The hub link is dropped before the lease is released, so no traffic stays on the
            // lost path.
            transport.linkHub?.disconnect(peerId, "Wi-Fi Aware data path was lost")
            transport.releaseInitiatorLease(peerId, "Wi-Fi Aware data path was lost")
            transport.markPeerRetry(peerId, "Wi-Fi Aware data path was lost")
        }
    }

    override fun onUnavailable() {
        transport.postForRun(runId) {
            val currentCallback = callbackRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property callback has not been initialized")
            transport.currentInitiatorLease(generation, peerId, currentCallback) ?: return@postForRun
            val reason = "Required 2437 MHz Wi-Fi Aware data path unavailable"
            transport.releaseInitiatorLease(peerId, reason)
            transport.markPeerRetry(peerId, reason)
            // Only unavailability also emits an Error event, flagged as retrying because the peer
            // was just marked for retry.
            transport.emitNonCritical(
                MeshTransportEvent.Error(
                    code = "AWARE_CHANNEL_UNAVAILABLE",
                    detail = reason,
                    retrying = true,
                ),
            )
        }
    }
}
