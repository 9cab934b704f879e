package org.alvora.app.core.transport.wifidirect

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportPhase

// Restarts Wi-Fi Direct peer discovery and service registration after the link is lost.
// Members used here but declared elsewhere in the class:
//   internal fun registerLocalService(runId: Long)
//   private fun advanceSetupGeneration()
//   private suspend fun awaitP2pAction(runId: Long, step: String, action: (WifiP2pManager.ActionListener) -> Unit): Boolean
//   private fun scheduleSetupRetry(runId: Long, failureDetail: String)
//   private fun restartPeerElectionWindows()
//   private fun haltWithError(code: String, failureDetail: String)
//   internal fun publishSnapshot()
//   internal fun isActiveRun(runId: Long): Boolean
//   private fun safeMessage(failure: Throwable): String
//   private fun logTransport(event: String, message: String, extra: String? = null)
//   private fun logSafe(value: String): String
@Suppress("MissingPermission")
class WifiDirectMeshTransport(
    private val context: Context,

    private val diagnostics: MeshDiagnostics,

    private val config: WifiDirectConfig = WifiDirectConfig(),
) : MeshTransport {

        private var discoveryWatchdogJob: Job? = null
        private var discoveryRestartJob: Job? = null
        internal var localServiceRegistered: Boolean = false
        internal var serviceRequestRegistered: Boolean = false
        private var dnsSdRearmJob: Job? = null
        private var dnsSdRearmInProgress: Boolean = false
        internal var dnsSdRearmAttempts: Int = 0

    internal fun startDisconnectedDnsSdRearm(runId: Long, trigger: String) {
        // Either check alone leaves a gap: the flag is set only after the delay, and the job field
        // is cleared only when the job finishes.
        if (dnsSdRearmJob?.isActive == true || dnsSdRearmInProgress) {
            return
        }
        // With no runScope no job starts and nothing happens.
        dnsSdRearmJob = runScope?.launch {
            delay(DNS_SD_REARM_DELAY_MS)
            if (!isActiveRun(runId)) {
                return@launch
            }
            if (!isDisconnectedForDnsSdRearm()) {
                logTransport("dns_sd_rearm_skipped", "activeStateChanged=true")
                return@launch
            }
            val currentManager = manager
            val currentChannel = p2pChannel
            // Without a manager or channel nothing can be cleared, so the full setup retry path is
            // used.
            if (currentManager == null || currentChannel == null) {
                scheduleSetupRetry(runId, "DNS-SD rearm needs a new Wi-Fi Direct channel")
                return@launch
            }

            advanceSetupGeneration()
            dnsSdRearmInProgress = true
            discoveryStarting = false
            discoveryWatchdogJob?.cancel()
            discoveryWatchdogJob = null
            discoveryRestartJob?.cancel()
            discoveryRestartJob = null

            phase = MeshTransportPhase.BACKOFF
            detail = "Refreshing Wi-Fi Direct discovery after link loss"
            logTransport("dns_sd_rearm_started", "trigger=${logSafe(trigger)} attempt=$dnsSdRearmAttempts")
            publishSnapshot()

            try {
                val discoveryStopped = awaitP2pAction(runId, "stop_peer_discovery") { listener ->
                    currentManager.stopPeerDiscovery(currentChannel, listener)
                }
                // Each await suspends, so a link can form meanwhile; the rearm stops early instead
                // of clearing services under a live link, and the finally block still resets the
                // flags.
                if (!isDisconnectedForDnsSdRearm()) {
                    return@launch
                }
                val requestsCleared = awaitP2pAction(runId, "clear_service_requests") { listener ->
                    currentManager.clearServiceRequests(currentChannel, listener)
                }
                // Cleared whether or not the clear call reported success.
                serviceRequestRegistered = false
                if (!isDisconnectedForDnsSdRearm()) {
                    return@launch
                }
                val servicesCleared = awaitP2pAction(runId, "clear_local_services") { listener ->
                    currentManager.clearLocalServices(currentChannel, listener)
                }
                localServiceRegistered = false
                if (!isDisconnectedForDnsSdRearm()) {
                    return@launch
                }

                restartPeerElectionWindows()
                dnsSdRearmInProgress = false
                logTransport(
                    "dns_sd_rearm_completed",
                    "discoveryStopped=$discoveryStopped requestsCleared=$requestsCleared servicesCleared=$servicesCleared",
                )
                registerLocalService(runId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (security: SecurityException) {
                dnsSdRearmInProgress = false
                haltWithError(
                    code = "PERMISSION_DENIED",
                    failureDetail = "Wi-Fi Direct permission denied during DNS-SD rearm: ${safeMessage(security)}",
                )
            } catch (runtime: RuntimeException) {
                dnsSdRearmInProgress = false
                scheduleSetupRetry(runId, "DNS-SD rearm failed: ${safeMessage(runtime)}")
            } finally {
                // Runs on every exit, including the early returns, so a later trigger is never
                // blocked by a stale flag or job.
                dnsSdRearmInProgress = false
                dnsSdRearmJob = null
            }
        }
    }

    /**
     * A null linkHub counts as having no linked peers.
     */
    private fun isDisconnectedForDnsSdRearm(): Boolean =
        !tearingDown && !groupFormed && connectingPeerId == null && linkHub?.linkedPeers().orEmpty().isEmpty()

    companion object {
        internal const val DNS_SD_REARM_DELAY_MS: Long = 750L
    }
}
