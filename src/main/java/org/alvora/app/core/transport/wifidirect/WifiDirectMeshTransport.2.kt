package org.alvora.app.core.transport.wifidirect

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.TransportStartResult

class WifiDirectMeshTransport internal constructor(
    private val appContext: Context,
    internal val config: WifiDirectTransportConfig,
    private val securityMaterial: TransportSecurityMaterial,
    private val manager: WifiP2pManager?,
) : MeshTransport {

    companion object {
        @JvmStatic
        fun requiredManifestPermissions(): Array<String> = arrayOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE",
        )

        /** Runtime permission required for Wi-Fi Direct at the current SDK level. */
        @JvmStatic
        fun requiredRuntimePermission(): String =
            WifiDirectCapabilityPolicy.requiredRuntimePermission(Build.VERSION.SDK_INT).androidPermission
    }

    private val lifecycleMutex = Mutex()
    private var runScope: CoroutineScope? = null
    private var runJob: Job? = null
    private var runSequence = 0L
    private var securityMaterialClosed = false
    private val knownPeerIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val namespaceMismatchAddresses: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val protocolMismatchAddresses: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val discoveryAuthRejectedAddresses: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val serviceEvidenceByAddress = LinkedHashMap<String, DnsSdServiceEvidence>()
    private val eventOverflowSignaled = AtomicBoolean(false)
    private val groupInfoGate = CoalescedRefreshGate()
    private val connectionInfoGate = CoalescedRefreshGate()

    internal var running = false

    internal var phase: MeshTransportPhase = MeshTransportPhase.IDLE
    internal var detail = "Idle"

    internal var p2pRadioEnabled = false

    internal var tearingDown = false

    private var pendingGroupLossConfirmation = false

    private var dnsServiceCallbackCount = 0
    private var dnsTxtCallbackCount = 0
    private var connectAttemptCount = 0
    private var groupCallbackCount = 0
    private var connectionInfoCallbackCount = 0
    private var waitingForSystemConsent = false
    private var lastDiagnosticEvent: String? = null

    private var initialGroupFailOpenRechecks = 0

    internal var p2pChannel: WifiP2pManager.Channel? = null
    private var discoveryStarting = false
    private var groupFormed = false

    private var frequencyVerificationAttempts = 0
    internal var groupRecoveryPending = false
    internal var recoveryFailureCount = 0
    internal var dnsSdRearmAttempts = 0
    private var groupPeerVerificationAttempts = 0
    private var dnsSdRearmInProgress = false
    private var dnsSdRearmJob: Job? = null
    internal var setupFailureCount = 0

    internal var peers = LinkedHashMap<String, PeerRuntime>()
    private var currentGroupAllowedPeerIds: Set<String> = emptySet()
    private var currentGroupAcceptedAddresses: Set<String> = emptySet()

    internal var localIsGroupOwner = false
    private var ownsCurrentGroup = false
    internal var helloVerifiedCurrentGroup = false
    private var currentGroupOwnerPeerId: String? = null
    private var currentGroupPeerAddress: String? = null
    private var activeConnectionInfoRequestId = 0L
    private var pendingConnectionLossConfirmation = false
    private var activeRunId = 0L
    /** Latest issued setup generation; callbacks must match both run and value. */
    internal var setupGeneration = 0L
    private var discoveryEpoch = 0L
    private var groupStateGeneration = 0L
    private var activeGroupInfoRequestId = 0L
    private var connectAttemptGeneration = 0L
    private var connectingPeerAddress: String? = null
    internal var lastLinkedPeerId: String? = null
    internal var lifecycleDeliveryTail: Job? = null
    internal var operatingFrequencyMhz = 0

    private var localService: WifiP2pDnsSdServiceInfo? = null
    internal var localServiceRegistered = false
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    internal var serviceRequestRegistered = false

    /** Serialized with start; the main-thread teardown hands back the run job to await. */
    override suspend fun stop() {
        lifecycleMutex.withLock {
            // `stopOnMain` runs on the main thread and hands back the run job. The job is joined
            // after leaving the main context but still under the mutex, so a concurrent start
            // cannot interleave with the join.
            withContext(Dispatchers.Main.immediate) { stopOnMain() }
                ?.cancelAndJoin()
        }
    }

    // start/stop contract
    internal fun startOnMain(): TransportStartResult {
        checkMainThread()
        if (running) {
            return TransportStartResult.AlreadyRunning
        }
        // `rejectStart` closes the security material, so after any rejected or stopped run this
        // instance cannot be started again.
        if (securityMaterialClosed) {
            return rejectStart(
                code = "TRANSPORT_CLOSED",
                reason = "This Wi-Fi Direct orchestrator instance has already been stopped",
            )
        }
        val radio = manager
        // A missing manager and a missing system feature are reported under the same code.
        if (radio == null || !appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            return rejectStart(
                code = "P2P_UNSUPPORTED",
                reason = "Wi-Fi Direct is not supported on this device",
            )
        }
        // The permission checked depends on `Build.VERSION.SDK_INT`, so it can differ between
        // devices.
        val runtimePermission = requiredRuntimePermission()
        if (appContext.checkSelfPermission(runtimePermission) != PackageManager.PERMISSION_GRANTED) {
            return rejectStart(
                code = "PERMISSION_DENIED",
                reason = "Missing runtime permission $runtimePermission",
            )
        }
        locationServicesFailure()?.let { failure ->
            return rejectStart(failure.code, failure.detail)
        }

        // Each start gets a new run id. Work posted through `postForRun` for an earlier id fails
        // `isActiveRun` and is dropped.
        runSequence += 1
        val runId = runSequence
        activeRunId = runId
        // A `SupervisorJob` keeps one failed child coroutine from cancelling the rest of the run.
        // Cancelling this job ends all of them.
        val job = SupervisorJob()
        runJob = job
        val scope = CoroutineScope(job + Dispatchers.Main.immediate)
        runScope = scope
        // The delivery chain from a previous run must not order events for this one.
        lifecycleDeliveryTail = null
        running = true
        p2pRadioEnabled = true
        phase = MeshTransportPhase.STARTING
        detail = "Initializing Wi-Fi Direct"
        setupFailureCount = 0
        dnsSdRearmAttempts = 0
        recoveryFailureCount = 0
        groupRecoveryPending = false
        dnsSdRearmInProgress = false
        groupInfoGate.reset()
        connectionInfoGate.reset()
        activeGroupInfoRequestId = 0L
        activeConnectionInfoRequestId = 0L
        initialGroupFailOpenRechecks = 0
        pendingGroupLossConfirmation = false
        pendingConnectionLossConfirmation = false
        dnsServiceCallbackCount = 0
        dnsTxtCallbackCount = 0
        connectAttemptCount = 0
        groupCallbackCount = 0
        connectionInfoCallbackCount = 0
        waitingForSystemConsent = false
        lastDiagnosticEvent = "starting"

        // New runtime: old callbacks and old pass-boundary bookkeeping must
        // no longer have any authority.
        setupGeneration = nextSequence(setupGeneration)
        discoveryEpoch = nextSequence(discoveryEpoch)
        connectAttemptGeneration = nextSequence(connectAttemptGeneration)
        groupStateGeneration = nextSequence(groupStateGeneration)
        peers.clear()
        knownPeerIds.clear()
        namespaceMismatchAddresses.clear()
        protocolMismatchAddresses.clear()
        discoveryAuthRejectedAddresses.clear()
        serviceEvidenceByAddress.clear()
        connectingPeerAddress = null
        currentGroupAllowedPeerIds = emptySet()
        currentGroupAcceptedAddresses = emptySet()
        helloVerifiedCurrentGroup = false
        groupPeerVerificationAttempts = 0
        eventOverflowSignaled.set(false)
        lastLinkedPeerId = null
        logTransport("runtime_start")
        publishSnapshot()

        // The order matters: the receiver comes first, then the channel and advertising, then the
        // peer sweep.
        try {
            registerReceiver(runId)
            initializeChannelAndAdvertise(runId)
            startPeerSweep(runId)
        } catch (failure: SecurityException) {
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(failure)}")
            // Returns `detail` as `haltWithError` left it, so the rejection carries the same text
            // as the published snapshot.
            return TransportStartResult.Rejected("PERMISSION_DENIED", detail)
        } catch (failure: RuntimeException) {
            haltWithError("P2P_START_FAILED", "Wi-Fi Direct start failed: ${safeMessage(failure)}")
            return TransportStartResult.Rejected("P2P_START_FAILED", detail)
        }
        return TransportStartResult.Started
    }

    private fun rejectStart(code: String, reason: String): TransportStartResult.Rejected {
        phase = MeshTransportPhase.ERROR
        detail = reason
        running = false
        // The material is closed even for recoverable rejections such as a missing permission.
        closeSecurityMaterial()
        publishSnapshot()
        emitNonCritical(
            MeshTransportEvent.Error(
                code,
                reason,
                false,
            ),
        )
        return TransportStartResult.Rejected(code, reason)
    }

    internal fun initializeChannelAndAdvertise(runId: Long) {
        val radio = manager ?: return
        // Work queued for a stopped run, or queued while the radio is off, does nothing.
        if (!isActiveRun(runId) || !p2pRadioEnabled) return
        // Generation increments before the channel is read or installed,
        // so a listener from an older setup can never satisfy a retry.
        advanceSetupGeneration()
        val generation = setupGeneration
        var activeChannel: WifiP2pManager.Channel? = null
        try {
            // The main looper delivers channel callbacks on the main thread, where this state is
            // mutated.
            val channel = radio.initialize(appContext, Looper.getMainLooper()) {
                postForRun(runId) {
                    // The listener is posted, so it runs only after `initialize` has returned and
                    // `activeChannel` is set; a null here means the channel was never captured,
                    // and the notice is ignored.
                    val current = activeChannel ?: return@postForRun
                    // Only the installed channel may tear down state. A channel dropped at the
                    // stale-run check below never becomes `p2pChannel`, so its disconnect notice
                    // is ignored.
                    if (p2pChannel !== current) return@postForRun
                    // Channel loss invalidates discovery, setup and group
                    // ownership.  Recovery creates a fresh channel and
                    // fresh derived state instead of reusing either.
                    p2pChannel = null
                    // Advancing both generations drops any setup or group-info reply still in
                    // flight for the lost channel.
                    advanceSetupGeneration()
                    advanceGroupStateGeneration()
                    invalidateConnectAttempt(clearPeer = true)
                    localServiceRegistered = false
                    serviceRequestRegistered = false
                    discoveryStarting = false
                    cancelLinkTimeouts()
                    closeLinkHubAndReport("Wi-Fi Direct channel disconnected")
                    dnsSdRearmJob?.cancel()
                    dnsSdRearmJob = null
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
                    // A teardown that was in progress on the lost channel is abandoned, so the
                    // flag is cleared rather than left blocking recovery.
                    tearingDown = false
                    dnsSdRearmInProgress = false
                    logTransport("channel_disconnected")
                    // Election windows restart for the fresh channel.
                    restartPeerElectionWindows()
                    // With the radio disabled, the state is cleared but no retry is scheduled.
                    if (p2pRadioEnabled) scheduleSetupRetry(runId, "Wi-Fi Direct channel disconnected")
                }
            }
            activeChannel = channel
            // The run may have been stopped, setup re-issued or the radio disabled while
            // `initialize` ran; the new channel is then not installed.
            if (!isActiveRun(runId) || setupGeneration != generation || !p2pRadioEnabled) return
            p2pChannel = channel
            // `initialize` can return null; that case is retried rather than treated as fatal.
            if (p2pChannel == null) {
                scheduleSetupRetry(runId, "Unable to initialize Wi-Fi Direct channel")
                return
            }

            // Both DNS-SD listeners only act for the channel they were installed on.
            radio.setDnsSdResponseListeners(
                channel,
                { instanceName, registrationType, srcDevice ->
                    postForRun(runId) {
                        // A response that arrives after the channel was replaced or the run ended
                        // is dropped before any counter or peer state changes.
                        if (!isActiveChannel(runId, channel)) return@postForRun
                        dnsServiceCallbackCount += 1
                        logTransport("dns_service_callback")
                        onDnsServiceResponse(instanceName, registrationType, srcDevice)
                    }
                },
                { fullDomain, txtRecord, srcDevice ->
                    postForRun(runId) {
                        if (!isActiveChannel(runId, channel)) return@postForRun
                        dnsTxtCallbackCount += 1
                        logTransport("dns_txt_callback")
                        onDnsTxtRecord(fullDomain, txtRecord, srcDevice)
                    }
                },
            )

            // The advertised record is built from the config and the security material. Both must
            // be available before setup reaches this point.
            localService = WifiP2pDnsSdServiceInfo.newInstance(
                DnsSdPeerParser.localInstanceName(config),
                config.serviceType,
                DnsSdPeerParser.localRecord(config, securityMaterial),
            )
            serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(config.serviceType)
            // An existing group is inspected before the local service is advertised.
            inspectExistingGroupThenAdvertise(runId)
        } catch (failure: SecurityException) {
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(failure)}")
        } catch (failure: RuntimeException) {
            scheduleSetupRetry(runId, "Wi-Fi Direct initialization failed: ${safeMessage(failure)}")
        }
    }

}
