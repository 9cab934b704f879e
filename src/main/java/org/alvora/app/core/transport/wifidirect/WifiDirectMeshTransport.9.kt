package org.alvora.app.core.transport.wifidirect

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportPhase

class WifiDirectMeshTransport(
    private val context: Context,
    private val config: WifiDirectTransportConfig,
) : MeshTransport {
    private val manager: WifiP2pManager? = context.getSystemService(WifiP2pManager::class.java)

    private var p2pChannel: WifiP2pManager.Channel? = null

    // Scope of the current run; restart jobs are launched in it.
    private var runScope: CoroutineScope? = null

    private var phase: MeshTransportPhase = MeshTransportPhase.STOPPED

    private var detail: String = ""

    private var groupFormed: Boolean = false

    private var localIsGroupOwner: Boolean = false

    private var ownsCurrentGroup: Boolean = false

    private var currentGroupOwnerPeerId: String? = null

    private var currentGroupPeerAddress: String? = null

    private var currentGroupAllowedPeerIds: Set<String> = emptySet()

    private var currentGroupAcceptedAddresses: Set<String> = emptySet()

    private var helloVerifiedCurrentGroup: Boolean = false

    private var operatingFrequencyMhz: Int = 0

    private var frequencyVerificationAttempts: Int = 0

    private var groupPeerVerificationAttempts: Int = 0

    private var setupFailureCount: Int = 0

    private var recoveryFailureCount: Int = 0

    private var dnsSdRearmAttempts: Int = 0

    private var linkHub: TcpLinkHub? = null

    private var connectingPeerId: String? = null

    private var tearingDown: Boolean = false

    private var groupRecoveryPending: Boolean = false

    private var teardownRestartJob: Job? = null

    internal fun teardownGroupAndRestart(
        runId: Long,
        reason: String,
        applyBackoff: Boolean,
    ) {
        val localManager = manager
        val localChannel = p2pChannel
        // Only one teardown runs at a time; tearingDown is cleared only inside the restart job, so
        // a run that ends during the delay stays blocked here.
        if (!isActiveRun(runId) || tearingDown) return
        val hub = linkHub
        // Captured before the hub is closed below, so the log and recovery decision see the links
        // that existed at entry.
        val linkedPeersBeforeTeardown = hub?.linkedPeers().orEmpty()
        val hadLinks = linkedPeersBeforeTeardown.isNotEmpty()
        val hadGroup = groupFormed
        val removeExistingGroup = ownsCurrentGroup
        val handshakeInFlight = !hadGroup && connectingPeerId != null
        // Including groupRecoveryPending keeps a repeat teardown on the recovery backoff counter
        // even after the group and links are already gone.
        val recoveryAfterPeerLoss = hadGroup || removeExistingGroup || hadLinks || groupRecoveryPending
        // Set before the DNS-SD policy call so that call sees the pending recovery.
        if (hadGroup || removeExistingGroup || hadLinks) groupRecoveryPending = true
        val rearmDnsSd = WifiDirectRecoveryPolicy.shouldRearmDnsSd(
            hadGroup = hadGroup,
            removeExistingGroup = removeExistingGroup,
            hadLinks = hadLinks,
            groupRecoveryPending = groupRecoveryPending,
            attempts = dnsSdRearmAttempts,
            maxAttempts = 3,
        )
        tearingDown = true
        advanceGroupStateGeneration()
        invalidateConnectAttempt(clearPeer = true)
        logTransport(
            "group_teardown",
            "reason=${logSafe(reason)} hadGroup=$hadGroup linked=${linkedPeersBeforeTeardown.size} " +
                "removeGroup=$removeExistingGroup rearm=$rearmDnsSd rearmAttempt=$dnsSdRearmAttempts",
        )
        cancelLinkTimeouts()
        closeLinkHubAndReport(reason)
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
        restartPeerElectionWindows()
        phase = MeshTransportPhase.BACKOFF
        detail = reason
        publishSnapshot()
        val policy =
            BackoffPolicy(
                initialDelayMillis = config.initialBackoffMillis,
                maximumDelayMillis = config.maximumBackoffMillis,
            )
        val delayMillis = if (applyBackoff) {
            if (recoveryAfterPeerLoss) {
                // Post-increment: the first failure uses attempt 0, then 1, 2, and so on; the
                // stored count keeps rising but the value passed is capped at 10.
                val attempts = recoveryFailureCount++.coerceAtMost(10)
                policy.jitteredDelayMillis(attempts, config.localPeerId)
            } else {
                val attempts = setupFailureCount++.coerceAtMost(10)
                policy.jitteredDelayMillis(attempts, config.localPeerId)
            }
        } else {
            config.discoveryRestartDelayMillis
        }
        // Both the framework callback and the fallback below call scheduleRestart; this flag lets
        // only the first one launch a restart.
        var restartStarted = false

        // Schedules the restart once per teardown, whichever path gets here first.
        fun scheduleRestart() {
            if (restartStarted || !isActiveRun(runId)) return
            restartStarted = true
            teardownRestartJob?.cancel()
            teardownRestartJob = runScope?.launch {
                delay(delayMillis)
                if (!isActiveRun(runId)) return@launch
                tearingDown = false
                startDiscoveryAndRunners(runId, rearmDnsSd = rearmDnsSd)
            }
        }

        val onTeardownFinished =
            actionListener(
                success = { scheduleRestart() },
                failure = { scheduleRestart() },
            )
        try {
            // Removing an owned group takes precedence over cancelling an in-flight connect.
            when {
                localManager == null || localChannel == null -> scheduleRestart()
                removeExistingGroup -> localManager.removeGroup(localChannel, onTeardownFinished)
                handshakeInFlight -> localManager.cancelConnect(localChannel, onTeardownFinished)
                else -> scheduleRestart()
            }
        } catch (securityError: SecurityException) {
            // A permission failure halts the transport with no restart, and the return skips the
            // fallback.
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(securityError)}")
            return
        } catch (runtimeError: RuntimeException) {
            // Any other framework error still restarts after the same delay.
            scheduleRestart()
        }
        // Fallback in case the framework never answers the teardown request.
        runScope?.launch {
            delay(delayMillis)
            scheduleRestart()
        }
    }

}
