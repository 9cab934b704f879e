/*
 * Tracks the networks of one Wi-Fi Aware responder request for a given run and generation. Each
 * callback is posted through postForRun. It is ignored unless isCurrentResponder accepts both the
 * generation and the callback returned by callbackRef at that moment. Available and lost networks
 * are added to and removed from responderNetworks, and a snapshot is published after each change.
 * Capability changes go to validateAwareCapabilities with no peer to disconnect. Unavailability
 * clears the responder state, enters BACKOFF and schedules a stack retry.
 */
package org.alvora.app.core.transport.aware

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase

internal class ResponderNetworkCallback(
    private val transport: AwareMeshTransport,
    private val runId: Long,
    private val generation: Long,
    private val callbackRef: () -> ConnectivityManager.NetworkCallback,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        with(transport) {
            postForRun(runId) {
                if (!isCurrentResponder(generation, callbackRef())) {
                    return@postForRun
                }
                // responderNetworks is a collection, so the same network can be added here and
                // removed again in onLost.
                responderNetworks += network
                publishSnapshot()
            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        with(transport) {
            postForRun(runId) {
                if (!isCurrentResponder(generation, callbackRef())) {
                    return@postForRun
                }
                validateAwareCapabilities(
                    network = network,
                    capabilities = capabilities,
                    disconnectPeerId = null,
                    responderRunId = runId,
                )
            }
        }
    }

    override fun onLost(network: Network) {
        with(transport) {
            postForRun(runId) {
                if (!isCurrentResponder(generation, callbackRef())) {
                    return@postForRun
                }
                responderNetworks -= network
                publishSnapshot()
            }
        }
    }

    override fun onUnavailable() {
        with(transport) {
            postForRun(runId) {
                if (!isCurrentResponder(generation, callbackRef())) {
                    return@postForRun
                }
                // Clearing the callback and the tracked networks leaves no responder state from
                // this request while the stack waits for its retry.
                responderCallback = null
                responderNetworks.clear()
                phase = MeshTransportPhase.BACKOFF
                detail = "Required 2437 MHz Wi-Fi Aware responder unavailable; retrying"
                emitNonCritical(
                    MeshTransportEvent.Error("AWARE_CHANNEL_UNAVAILABLE", detail, retrying = true),
                )
                publishSnapshot()
                scheduleStackRetry(runId)
            }
        }
    }
}
