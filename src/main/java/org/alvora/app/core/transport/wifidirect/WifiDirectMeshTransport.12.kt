package org.alvora.app.core.transport.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase

class WifiDirectMeshTransport(
    context: Context,
) : MeshTransport {
    private val appContext: Context = context.applicationContext
    /**
     * Null when the device offers no WifiP2pManager service.
     */
    private val manager: WifiP2pManager? = appContext.getSystemService(WifiP2pManager::class.java)
    internal val logicalLinkLedger = LogicalLinkLedger()
    private val knownPeerIds = ConcurrentHashMap.newKeySet<String>()
    private val namespaceMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    private val protocolMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    private val discoveryAuthRejectedAddresses = ConcurrentHashMap.newKeySet<String>()
    private val serviceEvidenceByAddress = linkedMapOf<String, DnsSdServiceEvidence>()
    /**
     * 0 means no hub generation is active.
     */
    private var activeLinkHubGeneration = 0L
    private val eventOverflowSignaled = AtomicBoolean(false)
    /**
     * Channel.BUFFERED gives the default buffer size. trySend fails once it is full.
     */
    internal val eventChannel = Channel<MeshTransportEvent>(Channel.BUFFERED)
    private var runScope: CoroutineScope? = null
    private var runJob: Job? = null
    internal var lifecycleDeliveryTail: Job? = null
    /**
     * 0 means no active run; work posted for a run compares its id against this.
     */
    private var activeRunId = 0L

    internal var running = false
    internal var phase: MeshTransportPhase = MeshTransportPhase.STOPPED
    internal var detail: String = "Wi-Fi Direct transport stopped"
    internal var linkHub: TcpLinkHub? = null
    internal var p2pChannel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var receiverRegistered = false
    private var localService: WifiP2pDnsSdServiceInfo? = null
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    internal var localServiceRegistered = false
    internal var serviceRequestRegistered = false
    private var discoveryStarting = false
    private var groupFormed = false
    internal var localIsGroupOwner = false
    private var ownsCurrentGroup = false
    internal var helloVerifiedCurrentGroup = false
    internal var tearingDown = false
    private var connectingPeerId: String? = null
    private var connectingPeerAddress: String? = null
    private var currentGroupOwnerPeerId: String? = null
    private var currentGroupPeerAddress: String? = null
    private var currentGroupAllowedPeerIds: Set<String> = emptySet()
    private var currentGroupAcceptedAddresses: Set<String> = emptySet()
    internal var operatingFrequencyMhz = 0
    private var frequencyVerificationAttempts = 0
    private var groupPeerVerificationAttempts = 0
    private var activeGroupInfoRequestId = 0L
    private var activeConnectionInfoRequestId = 0L
    private val groupInfoGate = CoalescedRefreshGate()
    private val connectionInfoGate = CoalescedRefreshGate()
    private var pendingGroupLossConfirmation = false
    private var pendingConnectionLossConfirmation = false
    private var dnsSdRearmInProgress = false
    internal var dnsSdRearmAttempts = 0
    internal var recoveryFailureCount = 0
    internal var groupRecoveryPending = false
    private var handlingEventOverflow = false

    private var connectTimeoutJob: Job? = null
    private var connectProgressPollJob: Job? = null
    internal var groupLinkTimeoutJob: Job? = null
    private var peerSweepJob: Job? = null
    private var discoveryRestartJob: Job? = null
    internal var setupRetryJob: Job? = null
    private var candidateRetryJob: Job? = null
    private var groupInfoRetryJob: Job? = null
    private var groupInfoCallbackTimeoutJob: Job? = null
    private var connectionInfoRetryJob: Job? = null
    private var connectionInfoCallbackTimeoutJob: Job? = null
    private var groupLossConfirmationJob: Job? = null
    private var connectionLossConfirmationJob: Job? = null
    private var discoveryWatchdogJob: Job? = null
    private var teardownRestartJob: Job? = null
    private var dnsSdRearmJob: Job? = null

    companion object {
        @JvmStatic
        fun requiredManifestPermissions(): Array<String> =
            arrayOf(
                "android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.CHANGE_WIFI_STATE",
            )

        @JvmStatic
        fun requiredRuntimePermission(): String =
            WifiDirectCapabilityPolicy
                .requiredRuntimePermission(Build.VERSION.SDK_INT)
                .androidPermission

        /**
         * Results of teardown requests are ignored.
         */
        private val noOpAction =
            object : WifiP2pManager.ActionListener {
                override fun onSuccess() = Unit

                override fun onFailure(reason: Int) = Unit
            }
    }

    internal val peers = linkedMapOf<String, PeerRuntime>()

    /**
     * The field is cleared first so a second call does nothing. runCatching absorbs the
     * IllegalArgumentException Android throws for a receiver that is not registered.
     */
    private fun unregisterReceiver() {
        val oldReceiver = receiver
        receiver = null
        if (receiverRegistered && oldReceiver != null) {
            receiverRegistered = false
            runCatching { appContext.unregisterReceiver(oldReceiver) }
        }
    }

    /**
     * Must be called on the main thread. Returns the previous run's job so the caller can wait for
     * it to finish; returns null when already stopped. Zeroing activeRunId and clearing running
     * first makes work posted for the old run see a mismatch.
     */
    internal fun stopOnMain(): Job? {
        checkMainThread()
        // Already stopped: only security material is released, so repeated stops are cheap and
        // idempotent.
        if (!running && phase == MeshTransportPhase.STOPPED) {
            closeSecurityMaterial()
            return null
        }
        val oldJob = runJob
        running = false
        activeRunId = 0L
        cancelScheduledJobs()
        closeLinkHubAndReport("Wi-Fi Direct transport stopped")
        val oldChannel = p2pChannel
        val p2pManager = manager
        if (oldChannel != null && p2pManager != null) {
            // Teardown requests are fire-and-forget through noOpAction. A throw from any of them
            // skips the rest of this block but not the state reset below.
            runCatching {
                if (serviceRequestRegistered) {
                    serviceRequest?.let { p2pManager.removeServiceRequest(oldChannel, it, noOpAction) }
                }
                if (localServiceRegistered) {
                    localService?.let { p2pManager.removeLocalService(oldChannel, it, noOpAction) }
                }
                // Only a group this node created is removed. A pending outgoing connection is
                // cancelled instead, so a group owned by another device is left alone.
                if (ownsCurrentGroup) {
                    p2pManager.removeGroup(oldChannel, noOpAction)
                } else if (connectingPeerId != null) {
                    p2pManager.cancelConnect(oldChannel, noOpAction)
                }
            }
        }
        unregisterReceiver()
        p2pChannel = null
        localService = null
        serviceRequest = null
        localServiceRegistered = false
        serviceRequestRegistered = false
        discoveryStarting = false
        groupFormed = false
        localIsGroupOwner = false
        ownsCurrentGroup = false
        helloVerifiedCurrentGroup = false
        tearingDown = false
        connectingPeerId = null
        connectingPeerAddress = null
        currentGroupOwnerPeerId = null
        currentGroupPeerAddress = null
        currentGroupAllowedPeerIds = emptySet()
        currentGroupAcceptedAddresses = emptySet()
        operatingFrequencyMhz = 0
        frequencyVerificationAttempts = 0
        groupPeerVerificationAttempts = 0
        peers.clear()
        knownPeerIds.clear()
        namespaceMismatchAddresses.clear()
        protocolMismatchAddresses.clear()
        discoveryAuthRejectedAddresses.clear()
        serviceEvidenceByAddress.clear()
        eventOverflowSignaled.set(false)
        groupInfoGate.reset()
        connectionInfoGate.reset()
        pendingGroupLossConfirmation = false
        pendingConnectionLossConfirmation = false
        dnsSdRearmInProgress = false
        dnsSdRearmAttempts = 0
        recoveryFailureCount = 0
        groupRecoveryPending = false
        closeSecurityMaterial()
        phase = MeshTransportPhase.STOPPED
        detail = "Wi-Fi Direct transport stopped"
        publishSnapshot()
        runScope?.cancel()
        runScope = null
        runJob = null
        lifecycleDeliveryTail = null
        return oldJob
    }

    /**
     * A no-op when not running, so a second error cannot overwrite the first error's detail and
     * code.
     */
    private fun haltWithError(code: String, failureDetail: String) {
        if (!running) {
            return
        }
        val oldChannel = p2pChannel
        val p2pManager = manager
        if (oldChannel != null && p2pManager != null) {
            runCatching {
                if (serviceRequestRegistered) {
                    serviceRequest?.let { p2pManager.removeServiceRequest(oldChannel, it, noOpAction) }
                }
                if (localServiceRegistered) {
                    localService?.let { p2pManager.removeLocalService(oldChannel, it, noOpAction) }
                }
            }
        }
        cancelScheduledJobs()
        // running is still true here, so LinkClosed events from closing the hub can still be
        // queued on runScope before it is cancelled below.
        closeLinkHubAndReport(failureDetail)
        closeSecurityMaterial()
        unregisterReceiver()
        p2pChannel = null
        localServiceRegistered = false
        serviceRequestRegistered = false
        discoveryStarting = false
        groupFormed = false
        localIsGroupOwner = false
        ownsCurrentGroup = false
        helloVerifiedCurrentGroup = false
        tearingDown = false
        connectingPeerId = null
        connectingPeerAddress = null
        currentGroupOwnerPeerId = null
        currentGroupPeerAddress = null
        currentGroupAllowedPeerIds = emptySet()
        currentGroupAcceptedAddresses = emptySet()
        operatingFrequencyMhz = 0
        frequencyVerificationAttempts = 0
        groupPeerVerificationAttempts = 0
        groupInfoGate.reset()
        connectionInfoGate.reset()
        pendingGroupLossConfirmation = false
        pendingConnectionLossConfirmation = false
        dnsSdRearmInProgress = false
        dnsSdRearmAttempts = 0
        recoveryFailureCount = 0
        groupRecoveryPending = false
        running = false
        phase = MeshTransportPhase.ERROR
        detail = failureDetail
        logTransport("runtime_error", "code=$code reason=${logSafe(failureDetail)}")
        publishSnapshot()
        emitNonCritical(MeshTransportEvent.Error(code, failureDetail, false))
        runScope?.cancel()
        runScope = null
        runJob = null
        lifecycleDeliveryTail = null
        activeRunId = 0L
    }

    /**
     * linkHub and its generation are cleared before any event goes out, so code reacting to
     * LinkClosed no longer sees the closing hub. Generation 0 means no hub generation was
     * recorded, so every logical link in the ledger is closed instead of one hub's links.
     */
    private fun closeLinkHubAndReport(detail: String) {
        val oldHub = linkHub
        val oldHubGeneration = activeLinkHubGeneration
        linkHub = null
        activeLinkHubGeneration = 0L
        val linkedPeers: Map<String, LogicalLinkGeneration> =
            if (oldHubGeneration > 0L) {
                logicalLinkLedger.closeHub(oldHubGeneration)
            } else {
                logicalLinkLedger.closeAll()
            }
        linkedPeers.forEach { (peerId, token) ->
            emitCritical(MeshTransportEvent.LinkClosed(peerId, token.linkId, detail))
        }
        // The hub is closed only after every LinkClosed event for it has been emitted.
        oldHub?.close()
    }

    /**
     * Cancels only link-establishment and loss-confirmation work. Discovery, sweep and retry jobs
     * keep running.
     */
    private fun cancelLinkTimeouts() {
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        connectProgressPollJob?.cancel()
        connectProgressPollJob = null
        groupLinkTimeoutJob?.cancel()
        groupLinkTimeoutJob = null
        cancelOutstandingInfoRequests()
        groupLossConfirmationJob?.cancel()
        groupLossConfirmationJob = null
        connectionLossConfirmationJob?.cancel()
        connectionLossConfirmationJob = null
    }

    private fun cancelScheduledJobs() {
        listOfNotNull(
            connectTimeoutJob,
            connectProgressPollJob,
            groupLinkTimeoutJob,
            peerSweepJob,
            discoveryRestartJob,
            setupRetryJob,
            candidateRetryJob,
            groupInfoRetryJob,
            groupInfoCallbackTimeoutJob,
            connectionInfoRetryJob,
            connectionInfoCallbackTimeoutJob,
            groupLossConfirmationJob,
            connectionLossConfirmationJob,
            discoveryWatchdogJob,
            teardownRestartJob,
            dnsSdRearmJob,
        ).forEach { it.cancel() }
        connectTimeoutJob = null
        connectProgressPollJob = null
        groupLinkTimeoutJob = null
        peerSweepJob = null
        discoveryRestartJob = null
        setupRetryJob = null
        candidateRetryJob = null
        groupInfoRetryJob = null
        groupInfoCallbackTimeoutJob = null
        connectionInfoRetryJob = null
        connectionInfoCallbackTimeoutJob = null
        groupLossConfirmationJob = null
        connectionLossConfirmationJob = null
        discoveryWatchdogJob = null
        teardownRestartJob = null
        dnsSdRearmJob = null
        dnsSdRearmInProgress = false
        // Zeroing the request ids and resetting the gates leaves no group or connection info
        // request counted as outstanding.
        activeGroupInfoRequestId = 0L
        activeConnectionInfoRequestId = 0L
        groupInfoGate.reset()
        connectionInfoGate.reset()
        pendingGroupLossConfirmation = false
        pendingConnectionLossConfirmation = false
    }

    internal fun emitCritical(event: MeshTransportEvent) {
        if (event is MeshTransportEvent.LinkOpened || event is MeshTransportEvent.LinkClosed) {
            emitLifecycleMetadata(event)
            return
        }
        // A full queue for a non-lifecycle event tears the group down rather than dropping it.
        // handlingEventOverflow stops the teardown's own emits from re-entering this path.
        if (!eventChannel.trySend(event).isSuccess && !handlingEventOverflow && running) {
            handlingEventOverflow = true
            try {
                teardownGroupAndRestart(
                    activeRunId,
                    "Runtime event queue saturated; link closed to prevent silent frame loss",
                    true,
                )
            } finally {
                handlingEventOverflow = false
            }
        }
    }

    // Link open/close events must not be dropped: when the channel is full (or earlier
    // deliveries are still pending) they are queued behind the previous delivery job.
    private fun emitLifecycleMetadata(event: MeshTransportEvent) {
        if (!running) {
            return
        }
        val scope = runScope ?: return
        val runId = activeRunId
        val predecessor = lifecycleDeliveryTail
        // Fast path applies only when no earlier delivery is pending. Otherwise this event could
        // overtake one still waiting and break open/close ordering.
        if (predecessor == null && eventChannel.trySend(event).isSuccess) {
            return
        }
        // LAZY start lets `delivery` and lifecycleDeliveryTail be assigned before the body runs.
        // The identity check inside depends on both.
        lateinit var delivery: Job
        delivery =
            scope.launch(start = CoroutineStart.LAZY) {
                // Each delivery waits for the previous one, so lifecycle events reach the channel
                // in emit order.
                predecessor?.join()
                // Events from a run that has since been stopped or restarted are discarded instead
                // of reaching the new run's consumers.
                if (activeRunId == runId) {
                    eventChannel.send(event)
                }
                // Clears the tail only if no newer delivery has chained behind this one.
                if (lifecycleDeliveryTail === delivery) {
                    lifecycleDeliveryTail = null
                }
            }
        lifecycleDeliveryTail = delivery
        delivery.start()
        val peerId =
            when (event) {
                is MeshTransportEvent.LinkOpened -> event.peerId
                is MeshTransportEvent.LinkClosed -> event.peerId
                else -> null
            }
        logTransport("lifecycle_event_backpressured", peerId = peerId)
    }

    /**
     * May be called from hub threads. compareAndSet collapses a burst of overflow signals into one
     * posted teardown until the flag is reset.
     */
    internal fun signalEventOverflow(runId: Long, expectedHub: TcpLinkHub) {
        if (!eventOverflowSignaled.compareAndSet(false, true)) {
            return
        }
        postForRun(runId) {
            eventOverflowSignaled.set(false)
            // Skips the teardown when the hub that overflowed has already been replaced, so a
            // newer link is not torn down.
            if (linkHub === expectedHub) {
                teardownGroupAndRestart(
                    runId,
                    "Runtime event queue saturated; link closed to prevent silent frame loss",
                    true,
                )
            }
        }
    }

    /**
     * Dropped silently when the buffer is full.
     */
    internal fun emitNonCritical(event: MeshTransportEvent) {
        eventChannel.trySend(event)
    }
}
