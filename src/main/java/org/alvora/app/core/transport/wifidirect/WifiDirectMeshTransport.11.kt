package org.alvora.app.core.transport.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase

class WifiDirectMeshTransport(
    context: Context,
    private val config: WifiDirectTransportConfig,
    private val clock: () -> Long,
) : MeshTransport {
    private val appContext = context.applicationContext
    private var peers = LinkedHashMap<String, PeerRuntime>()
    private val knownPeerIds = ConcurrentHashMap.newKeySet<String>()
    private val serviceEvidenceByAddress = LinkedHashMap<String, DnsSdServiceEvidence>()
    private var runScope: CoroutineScope? = null
    private var peerSweepJob: Job? = null
    private var setupRetryJob: Job? = null
    private var candidateRetryJob: Job? = null
    private var discoveryRestartJob: Job? = null
    private var discoveryWatchdogJob: Job? = null
    private var teardownRestartJob: Job? = null
    private var discoveryStarting = false
    private var dnsSdRearmJob: Job? = null
    private var dnsSdRearmInProgress = false
    private var receiver: BroadcastReceiver? = null
    private var receiverRegistered = false

    private var p2pChannel: WifiP2pManager.Channel? = null
    private var linkHub: TcpLinkHub? = null
    private var connectingPeerId: String? = null
    private var setupFailureCount = 0
    private var setupGeneration = 0L
    private var discoveryEpoch = 0L
    private var localServiceRegistered = false
    private var serviceRequestRegistered = false
    private var p2pRadioEnabled = false
    private var groupFormed = false
    private var localIsGroupOwner = false
    private var ownsCurrentGroup = false
    private var helloVerifiedCurrentGroup = false
    private var tearingDown = false
    private var operatingFrequencyMhz = 0
    private var currentGroupOwnerPeerId: String? = null
    private var currentGroupAllowedPeerIds: Set<String> = emptySet()
    private var currentGroupAcceptedAddresses: Set<String> = emptySet()
    private var currentGroupPeerAddress: String? = null
    private var frequencyVerificationAttempts = 0
    private var groupPeerVerificationAttempts = 0
    private val discoveryAuthRejectedAddresses = ConcurrentHashMap.newKeySet<String>()
    private lateinit var phase: MeshTransportPhase
    private lateinit var detail: String

    // Waits up to two seconds for the action's listener; true only when it reported success.
    private suspend fun awaitP2pAction(
        runId: Long,
        step: String,
        action: (WifiP2pManager.ActionListener) -> Unit,
    ): Boolean {
        // A timeout cancels the wait and yields null, so a listener that answers late is ignored
        // and the step counts as failed.
        val completed = withTimeoutOrNull(2_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                action(object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        // The isActive check keeps a late or repeated callback from resuming a
                        // continuation that was already cancelled or resumed.
                        if (continuation.isActive) continuation.resume(true)
                    }

                    override fun onFailure(reason: Int) {
                        if (continuation.isActive) continuation.resume(false)
                    }
                })
            }
        }
        if (completed == null && isActiveRun(runId)) {
            logTransport("dns_sd_rearm_step_timeout", "step=$step")
        }
        return completed == true
    }

    private fun scheduleSetupRetry(runId: Long, failureDetail: String) {
        if (!isActiveRun(runId) || !p2pRadioEnabled) return
        val expectedGeneration = setupGeneration
        discoveryWatchdogJob?.cancel()
        discoveryWatchdogJob = null
        discoveryStarting = false
        phase = MeshTransportPhase.BACKOFF
        val policy = BackoffPolicy(
            initialDelayMillis = config.initialBackoffMillis,
            maximumDelayMillis = config.maximumBackoffMillis,
        )
        val retryDelay = policy.jitteredDelayMillis(
            attempt = setupFailureCount++.coerceAtMost(10),
            jitterKey = config.localPeerId,
        )
        detail = "$failureDetail; retrying in $retryDelay ms"
        publishSnapshot()
        emitNonCritical(MeshTransportEvent.Error("P2P_SETUP_FAILED", failureDetail, recoverable = true))
        // Only one retry is ever pending. Later failures still update the detail, emit the error
        // and raise the failure count, but they reuse the timer that is already waiting.
        if (setupRetryJob?.isActive == true) return
        setupRetryJob = runScope?.launch {
            delay(retryDelay)
            // Toggling the radio or restarting setup bumps setupGeneration. Leaving BACKOFF by
            // another path also changes the phase. Either one turns this stale retry into a no-op.
            if (isActiveRun(runId) &&
                setupGeneration == expectedGeneration &&
                phase == MeshTransportPhase.BACKOFF
            ) {
                phase = MeshTransportPhase.STARTING
                detail = "retrying Wi-Fi Direct setup"
                initializeChannelAndAdvertise(runId)
            }
        }
    }

    private fun startPeerSweep(runId: Long) {
        peerSweepJob?.cancel()
        peerSweepJob = runScope?.launch {
            while (isActive && isActiveRun(runId)) {
                delay(30_000)
                val cutoff = clock() - config.peerStaleAfterMillis
                val connectedPeers = linkHub?.linkedPeers().orEmpty()
                // Filtering builds a separate map, so removing entries from peers while walking
                // these keys is safe. The peer being connected and any peer with a live link are
                // kept even when they are stale.
                val stale = peers
                    .filter { (peerId, runtime) ->
                        runtime.peer.lastSeenMillis < cutoff &&
                            peerId != connectingPeerId &&
                            peerId !in connectedPeers
                    }
                    .keys
                stale.forEach { peerId ->
                    peers.remove(peerId)
                    // Forgetting the id here lets a later sighting of the peer count as new again.
                    knownPeerIds.remove(peerId)
                    emitNonCritical(MeshTransportEvent.PeerLost(peerId))
                }
                if (stale.isNotEmpty()) publishSnapshot()
            }
        }
    }

    private fun restartPeerElectionWindows() {
        // A negative clock reading is clamped to 0 before it is used to restart the windows.
        val now = clock().coerceAtLeast(0L)
        // Clearing the evidence and the rejected addresses ties them to one discovery epoch, so an
        // earlier rejection does not block the new round.
        discoveryEpoch = nextSequence(discoveryEpoch)
        serviceEvidenceByAddress.clear()
        discoveryAuthRejectedAddresses.clear()
        peers.values.forEach { it.electionWindow.restart(now) }
    }

    private fun addressRotationFreshnessMillis(): Long {
        // Twice the health check interval, saturating instead of overflowing.
        val healthBasedWindow = if (config.discoveryHealthCheckMillis > Long.MAX_VALUE / 2L) {
            Long.MAX_VALUE
        } else {
            config.discoveryHealthCheckMillis * 2L
        }
        // With a 5_000 ms health check the window is max(15_000, 10_000) = 15_000. With a 60_000
        // ms stale limit the result is min(60_000, 15_000) = 15_000.
        return min(
            config.peerStaleAfterMillis,
            max(15_000L, healthBasedWindow),
        )
    }

    private fun registerReceiver(runId: Long) {
        // Registration is idempotent, so calling it again within a run does nothing.
        if (receiverRegistered) return
        val created = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent ?: return
                postForRun(runId) {
                    when (intent.action) {
                        WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                            // A missing extra falls back to DISABLED, which sends the broadcast
                            // down the full reset path.
                            val state = intent.getIntExtra(
                                WifiP2pManager.EXTRA_WIFI_STATE,
                                WifiP2pManager.WIFI_P2P_STATE_DISABLED,
                            )
                            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                                // The previous state must be read before the flag is set. The
                                // generation advances only on a disabled-to-enabled transition.
                                val wasRadioDisabled = !p2pRadioEnabled
                                p2pRadioEnabled = true
                                if (wasRadioDisabled) advanceSetupGeneration()
                                // Setup resumes at the first stage not yet done, in this order:
                                // channel, local service, service request, then discovery. After
                                // re-enable the local service is registered again even if it was
                                // registered before.
                                if (p2pChannel == null) {
                                    initializeChannelAndAdvertise(runId)
                                } else if (wasRadioDisabled || !localServiceRegistered) {
                                    registerLocalService(runId)
                                } else if (!serviceRequestRegistered) {
                                    registerServiceRequest(runId)
                                } else {
                                    startDiscovery(runId)
                                }
                            } else {
                                // Any state other than ENABLED lands here, including the default
                                // used for a missing extra.
                                p2pRadioEnabled = false
                                advanceSetupGeneration()
                                advanceGroupStateGeneration()
                                invalidateConnectAttempt(clearPeer = true)
                                setupRetryJob?.cancel()
                                setupRetryJob = null
                                candidateRetryJob?.cancel()
                                candidateRetryJob = null
                                discoveryRestartJob?.cancel()
                                discoveryRestartJob = null
                                discoveryWatchdogJob?.cancel()
                                discoveryWatchdogJob = null
                                teardownRestartJob?.cancel()
                                teardownRestartJob = null
                                cancelLinkTimeouts()
                                closeLinkHubAndReport(detail = "Wi-Fi Direct radio disabled")
                                dnsSdRearmJob?.cancel()
                                dnsSdRearmJob = null
                                localServiceRegistered = false
                                serviceRequestRegistered = false
                                groupFormed = false
                                localIsGroupOwner = false
                                ownsCurrentGroup = false
                                helloVerifiedCurrentGroup = false
                                currentGroupOwnerPeerId = null
                                currentGroupPeerAddress = null
                                currentGroupAllowedPeerIds = emptySet()
                                currentGroupAcceptedAddresses = emptySet()
                                operatingFrequencyMhz = 0
                                frequencyVerificationAttempts = 0
                                groupPeerVerificationAttempts = 0
                                tearingDown = false
                                discoveryStarting = false
                                dnsSdRearmInProgress = false
                                logTransport("wifi_p2p_disabled")
                                restartPeerElectionWindows()
                                // No retry is scheduled here, because scheduleSetupRetry returns
                                // early while the radio is off. Recovery waits for an ENABLED
                                // broadcast.
                                phase = MeshTransportPhase.BACKOFF
                                detail = "Wi-Fi Direct is disabled"
                                publishSnapshot()
                            }
                        }

                        WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> requestGroupInfo(runId)

                        WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION -> {
                            // A missing extra is treated as discovery stopped.
                            val state = intent.getIntExtra(
                                WifiP2pManager.EXTRA_DISCOVERY_STATE,
                                WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED,
                            )
                            // A stop is left alone while a group exists, a connect attempt is
                            // pending, teardown is running or a DNS-SD rearm is in progress.
                            if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED &&
                                p2pRadioEnabled &&
                                !groupFormed &&
                                connectingPeerId == null &&
                                !tearingDown &&
                                !dnsSdRearmInProgress
                            ) {
                                discoveryWatchdogJob?.cancel()
                                discoveryWatchdogJob = null
                                discoveryRestartJob?.cancel()
                                // Cancelling the previous job collapses bursts of STOPPED
                                // broadcasts into a single restart. The conditions are checked
                                // again after the 500 ms delay because state can change meanwhile.
                                discoveryRestartJob = runScope?.launch {
                                    delay(500)
                                    if (isActiveRun(runId) &&
                                        p2pRadioEnabled &&
                                        !groupFormed &&
                                        connectingPeerId == null &&
                                        !tearingDown
                                    ) {
                                        startDiscovery(runId)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
        }
        // From Android 13 a receiver registered at runtime takes an explicit export flag. These
        // actions are system broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(created, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(created, filter)
        }
        receiver = created
        // The flag is set only after registerReceiver returns, so a failed registration leaves it
        // false.
        receiverRegistered = true
    }
}
