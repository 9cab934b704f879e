/*
 * Runs a mesh transport over Android Wi-Fi Direct: it advertises and discovers peers through
 * signed DNS-SD TXT records, connects to one elected candidate at a time, checks the resulting P2P
 * group's members and 2.4 GHz band, and then opens a TCP link hub over the group. All state lives
 * in fields changed on the main thread; the public suspend calls hold lifecycleMutex and switch to
 * Dispatchers.Main.immediate, and framework callbacks come back in through postForRun. Each
 * asynchronous answer is checked against the run id, the channel identity and the setup,
 * group-state, connect-attempt and request generations, so replies that belong to replaced state
 * are dropped. Most failures lead to a backoff setup retry or to a group teardown and restart,
 * while permission loss, a foreign group or a group already present at start halt the run with an
 * error. Status is published through a snapshot StateFlow and a bounded event channel, where link
 * open and close events are queued instead of dropped.
 */
package org.alvora.app.core.transport.wifidirect

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.MacAddress
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.net.InetAddress
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportDiagnostics
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.TransportStartResult

/**
 * Wi-Fi Direct backend for the opaque [MeshTransport] byte contract.
 */
class WifiDirectMeshTransport(
    context: Context,
    config: WifiDirectTransportConfig,
    security: TransportSecurityMaterial,
    logger: (String) -> Unit = {},
    // Wall-clock time: peers' lastSeenMillis are stored as epoch milliseconds.
    internal val clock: () -> Long = CurrentTimeMillis,
) : MeshTransport {

    internal val config = config
    private val securityMaterial = security
    private val diagnosticSink = logger
    // The application context is kept rather than the given context; if applicationContext is
    // null, construction fails with IllegalArgumentException.
    private val appContext = context.applicationContext
        ?: throw IllegalArgumentException(
            "An application Context is required; Activity references are not retained"
        )

    // Null when the system has no Wi-Fi P2P service; startOnMain then rejects with
    // P2P_UNSUPPORTED, and every method that needs the manager returns early.
    private val manager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager

    // Serializes start, send and stop so that no two lifecycle calls interleave; the work itself
    // then runs on the main thread.
    private val lifecycleMutex = Mutex()
    // Counter behind nextRequestId; it starts at 1 and goes back to 1 after it overflows.
    private val requestIds = AtomicLong(1)
    // Peer ids already announced with PeerDiscovered in this run. learnPeerFromHello uses it to
    // tell a new HELLO peer from a refresh, and the sweep and rejection paths remove ids so that a
    // peer can be announced again.
    private val knownPeerIds = ConcurrentHashMap.newKeySet<String>()
    // Addresses already reported with MESH_NAMESPACE_MISMATCH, so each address raises that error
    // once until it authenticates or the run restarts.
    private val namespaceMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    // Addresses already reported with MESH_PROTOCOL_MISMATCH, so each address raises that error
    // once until it authenticates or the run restarts.
    private val protocolMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    // Addresses already reported with DISCOVERY_AUTH_REJECTED. The set is cleared when the address
    // authenticates, when election windows restart, and on start and stop.
    private val discoveryAuthRejectedAddresses = ConcurrentHashMap.newKeySet<String>()
    // Identity claimed in DNS-SD service responses, keyed by device address. A later signed TXT
    // record for the same address must agree with it. The map is cleared whenever election windows
    // restart.
    private val serviceEvidenceByAddress = linkedMapOf<String, DnsSdServiceEvidence>()

    // Scope and SupervisorJob of the current run. Both are null while stopped, and every job
    // launched for the run ends with them.
    private var runScope: CoroutineScope? = null
    private var runJob: Job? = null

    // Set from any thread by signalEventOverflow so that only one overflow teardown is posted at a
    // time; it is cleared again on the main thread.
    private val eventOverflowSignaled = AtomicBoolean()
    // Bounded event queue read through events. Non-critical events are dropped when it is full,
    // while link lifecycle events wait behind lifecycleDeliveryTail.
    internal val eventChannel = Channel<MeshTransportEvent>(config.eventQueueCapacity)
    private val mutableSnapshot = MutableStateFlow(MeshTransportSnapshot())

    override val snapshot: StateFlow<MeshTransportSnapshot> = mutableSnapshot.asStateFlow()
    override val events: Flow<MeshTransportEvent> = eventChannel.receiveAsFlow()

    // Tracks logical links for each hub generation; closeLinkHubAndReport drains it to emit
    // LinkClosed events.
    internal val logicalLinkLedger = LogicalLinkLedger()
    // True only between a start that got past its checks and a stop or haltWithError; isActiveRun
    // and every posted callback require it.
    internal var running = false
    // True while a teardown is in progress. It blocks a second teardown and most discovery,
    // connect and query paths. It is cleared on channel loss, radio loss, stop and halt, and when
    // onConnectionInfo records a formed group.
    internal var tearingDown = false
    internal var phase = MeshTransportPhase.STOPPED
    internal var detail = "Not started"
    // Follows the WIFI_P2P_STATE broadcast. While it is false, channel initialization and setup
    // retries return without doing anything.
    internal var p2pRadioEnabled = true
    // Holds a loss-confirmation request that arrived while a group-info query was in flight, so
    // that the rerun of that query confirms the loss.
    private var pendingGroupLossConfirmation = false
    // Taken from WifiP2pInfo.isGroupOwner; it decides whether the TCP hub listens as server or
    // connects as client.
    internal var localIsGroupOwner = false
    private var receiver: BroadcastReceiver? = null
    // runSequence gives out run ids starting at 1. activeRunId holds the current id and is 0 while
    // stopped, so callbacks that captured an older id fail isActiveRun.
    private var runSequence = 0L
    private var activeRunId = 0L
    private var discoveryRestartJob: Job? = null
    private var discoveryWatchdogJob: Job? = null
    private var candidateRetryJob: Job? = null
    private var peerSweepJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    private var localService: WifiP2pDnsSdServiceInfo? = null
    internal var linkHub: TcpLinkHub? = null
    // Source of hub generations. Each new TcpLinkHub gets the next value, and
    // activeLinkHubGeneration holds the current one, with 0 meaning no hub.
    private var linkHubSequence = 0L
    // Ids of the in-flight connection-info and group-info queries, or 0 when none is in flight; a
    // callback token must match the id before its answer is acted on.
    private var activeConnectionInfoRequestId = 0L
    private var activeGroupInfoRequestId = 0L
    private var activeLinkHubGeneration = 0L
    // Diagnostic count of connect attempts in this run, shown in the snapshot.
    private var connectAttemptCount = 0
    // Advanced by each connect and each invalidation; timeout, poll and connect-listener callbacks
    // act only while their captured value still matches.
    private var connectAttemptGeneration = 0L
    private var connectProgressPollJob: Job? = null
    // Address and id of the peer currently being connected. A non-null connectingPeerId blocks
    // discovery restarts and new candidates. After the group forms, the id is kept (clearPeer =
    // false) until teardown.
    private var connectingPeerAddress: String? = null
    private var connectingPeerId: String? = null
    private var connectionInfoCallbackCount = 0
    private var connectionInfoCallbackTimeoutJob: Job? = null
    private var connectionInfoRequestSequence = 0L
    private var connectionInfoRetryJob: Job? = null
    private var connectionLossConfirmationJob: Job? = null
    // Peer id of the remote group owner and address of the accepted remote member. Both come from
    // the last accepted group-info reply and are cleared on teardown.
    private var currentGroupOwnerPeerId: String? = null
    private var currentGroupPeerAddress: String? = null
    // Advanced on each election-window restart. Each PeerRuntime records the epoch in which its
    // address was last observed, and the rotation policy compares that epoch with this value.
    private var discoveryEpoch = 0L
    // True from a discoverServices call until its listener answers, so that no second discovery
    // request is issued in the meantime.
    private var discoveryStarting = false
    internal var dnsSdRearmAttempts = 0
    // True while startDisconnectedDnsSdRearm clears and re-registers services. Discovery, the
    // watchdog and discovery-changed broadcasts wait until it ends.
    private var dnsSdRearmInProgress = false
    private var dnsSdRearmJob: Job? = null
    private var dnsServiceCallbackCount = 0
    private var dnsTxtCallbackCount = 0
    // Counts group-info retries made while waiting for a reported frequency;
    // MAX_FREQUENCY_VERIFICATION_ATTEMPTS caps it.
    private var frequencyVerificationAttempts = 0
    private var groupCallbackCount = 0
    // Set once connection info reports a formed group and the TCP link starts. It blocks discovery
    // and new connects, and it counts as evidence of a group.
    private var groupFormed = false
    private var groupInfoCallbackTimeoutJob: Job? = null
    private var groupInfoRequestSequence = 0L
    private var groupInfoRetryJob: Job? = null
    internal var groupLinkTimeoutJob: Job? = null
    private var groupLossConfirmationJob: Job? = null
    // Counts retries while a group has no authenticated member; after
    // MAX_GROUP_PEER_VERIFICATION_ATTEMPTS the group is rejected.
    private var groupPeerVerificationAttempts = 0
    // Set by a teardown that had a formed group, an accepted group or links. It selects the
    // recovery backoff counter and feeds the DNS-SD rearm decision. It is reset on start, stop and
    // halt.
    internal var groupRecoveryPending = false
    // Advanced on every teardown and on channel or radio loss; query tokens and retry jobs that
    // carry an older value are ignored.
    private var groupStateGeneration = 0L
    // Guards against re-entry into the overflow teardown in emitCritical.
    private var handlingEventOverflow = false
    // While true, onGroupInfo keeps the allowlist as it is and rejects a group whose membership
    // gains an address outside the accepted set.
    internal var helloVerifiedCurrentGroup = false
    // Rechecks used since the last group query that answered with no group;
    // MAX_INITIAL_GROUP_FAIL_OPEN_RECHECKS limits it.
    private var initialGroupFailOpenRechecks = 0
    // Read by candidate selection, which rotates past this peer.
    internal var lastLinkedPeerId: String? = null
    // Last queued lifecycle delivery job; new LinkOpened and LinkClosed events chain behind it so
    // that they keep their order.
    private var lifecycleDeliveryTail: Job? = null
    internal var localServiceRegistered = false
    // Last verified group frequency. 0 means unknown or no group, and any nonzero value counts as
    // evidence of a group.
    internal var operatingFrequencyMhz = 0
    // True once onGroupInfo has accepted the current group as holding an authenticated peer. It
    // does not depend on localIsGroupOwner. It decides whether teardown removes the group and
    // whether connection info is queried.
    private var ownsCurrentGroup = false
    // Current framework channel; callbacks compare against it by identity so that answers for a
    // replaced channel are ignored.
    internal var p2pChannel: WifiP2pManager.Channel? = null
    private var pendingConnectionLossConfirmation = false
    private var receiverRegistered = false
    internal var recoveryFailureCount = 0
    // Once true, this instance cannot start again; startOnMain returns TRANSPORT_CLOSED.
    private var securityMaterialClosed = false
    internal var serviceRequestRegistered = false
    internal var setupFailureCount = 0
    // Advanced before every channel setup, rearm, and radio or channel change. Registration,
    // discovery and query listeners compare their captured value through isActiveSetup.
    internal var setupGeneration = 0L
    internal var setupRetryJob: Job? = null
    // Setup generation for which the pending setupRetryJob was scheduled.
    private var setupRetryGeneration = 0L
    private var teardownRestartJob: Job? = null
    // Snapshot hint that a connect may be waiting on a system prompt; it is cleared when the
    // attempt ends or a group appears.
    private var waitingForSystemConsent = false

    // Peers learned from verified TXT records or from HELLO, keyed by peer id in insertion order;
    // candidate selection, the sweep and snapshots read it.
    internal var peers = linkedMapOf<String, PeerRuntime>()
    // Peer ids and remote addresses fixed when the current group was first accepted. The TCP hub
    // is given a predicate over the id set, and a HELLO-verified group may not gain addresses
    // outside the address set.
    private var currentGroupAllowedPeerIds = emptySet<String>()
    private var currentGroupAcceptedAddresses = emptySet<String>()
    // Coalesce overlapping group-info and connection-info queries: request() refuses while a query
    // is in flight, and complete() decides whether the query runs once more.
    private val groupInfoGate = CoalescedRefreshGate()
    private val connectionInfoGate = CoalescedRefreshGate()
    // Name of the last logged event, copied into the snapshot diagnostics.
    private var lastDiagnosticEvent = "not_started"

    // Runs startOnMain under lifecycleMutex on the main thread; a caller already on the main
    // thread runs it inline through Main.immediate.
    override suspend fun start(): TransportStartResult = lifecycleMutex.withLock {
        withContext(Dispatchers.Main.immediate) {
            startOnMain()
        }
    }

    // Runs sendQueued on the main thread with the trimmed id and the copied frame, under the same
    // mutex as start and stop.
    override suspend fun send(peerId: String, frame: ByteArray): TransportEnqueueResult = lifecycleMutex.withLock {
        // Snapshot the caller's inputs so later mutation of the array cannot affect the queued frame.
        val safePeerId = peerId.trim()
        val safeFrame = frame.copyOf()
        withContext(Dispatchers.Main.immediate) {
            sendQueued(safePeerId, safeFrame)
        }
    }

    /** Serialized with start; the main-thread teardown hands back the run job to await. */
    override suspend fun stop() {
        // stopOnMain returns the old run's job. That job is cancelled and joined after leaving the
        // main-thread block but still under the mutex, so a following start waits until the old
        // run's coroutines have ended.
        lifecycleMutex.withLock {
            withContext(Dispatchers.Main.immediate) { stopOnMain() }
                ?.cancelAndJoin()
        }
    }

    // start/stop contract
    internal fun startOnMain(): TransportStartResult {
        checkMainThread()
        // Checks run in this order: already running, closed instance, missing P2P support, missing
        // runtime permission, location services. Every rejection except AlreadyRunning sets ERROR
        // and closes the security material.
        if (running) {
            return TransportStartResult.AlreadyRunning
        }
        if (securityMaterialClosed) {
            return rejectStart(
                code = "TRANSPORT_CLOSED",
                reason = "This Wi-Fi Direct orchestrator instance has already been stopped",
            )
        }
        // A missing manager and a missing system feature both map to P2P_UNSUPPORTED.
        if (manager == null || !appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            return rejectStart(
                code = "P2P_UNSUPPORTED",
                reason = "Wi-Fi Direct is not supported on this device",
            )
        }
        // WifiDirectCapabilityPolicy picks the permission name for this SDK level.
        val runtimePermission = requiredRuntimePermission()
        if (appContext.checkSelfPermission(runtimePermission) != PackageManager.PERMISSION_GRANTED) {
            return rejectStart(
                code = "PERMISSION_DENIED",
                reason = "Missing runtime permission $runtimePermission",
            )
        }
        // A non-null failure from WifiDirectStartupPolicy rejects start with its code and detail;
        // startDiscovery repeats the same check before each discovery start.
        locationServicesFailure()?.let { failure ->
            return rejectStart(failure.code, failure.detail)
        }

        // A fresh run id and SupervisorJob make every callback and job of an earlier run fail
        // isActiveRun. running is set before any receiver or listener is installed, because
        // postForRun drops blocks while running is false.
        runSequence += 1
        val runId = runSequence
        activeRunId = runId
        // SupervisorJob keeps one failing child coroutine from cancelling the rest of the run.
        val job = SupervisorJob()
        runJob = job
        val scope = CoroutineScope(job + Dispatchers.Main.immediate)
        runScope = scope
        lifecycleDeliveryTail = null
        running = true
        p2pRadioEnabled = true
        phase = MeshTransportPhase.STARTING
        detail = "Initializing Wi-Fi Direct"
        // Counters and flags are reset so that backoff and diagnostics start from zero for this
        // run.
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
        // Peer tables from a previous run are dropped; discovery builds them again.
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

        // A setup step that throws halts the run. haltWithError leaves its message in detail,
        // which then becomes the rejection detail.
        try {
            registerReceiver(runId)
            initializeChannelAndAdvertise(runId)
            startPeerSweep(runId)
        } catch (failure: SecurityException) {
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(failure)}")
            return TransportStartResult.Rejected("PERMISSION_DENIED", detail)
        } catch (failure: RuntimeException) {
            haltWithError("P2P_START_FAILED", "Wi-Fi Direct start failed: ${safeMessage(failure)}")
            return TransportStartResult.Rejected("P2P_START_FAILED", detail)
        }
        return TransportStartResult.Started
    }

    // Marks the start as failed and closes the security material, so any later start on this
    // instance returns TRANSPORT_CLOSED. The non-retrying error event is dropped if the event
    // queue is full.
    private fun rejectStart(code: String, reason: String): TransportStartResult.Rejected {
        phase = MeshTransportPhase.ERROR
        detail = reason
        running = false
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

    // Creates a new channel, installs the DNS-SD listeners on it, builds the local service and
    // service request, and continues with inspectExistingGroupThenAdvertise. The channel's
    // disconnect listener resets all state derived from the channel and schedules a setup retry.
    internal fun initializeChannelAndAdvertise(runId: Long) {
        val radio = manager ?: return
        if (!isActiveRun(runId) || !p2pRadioEnabled) return
        // Generation increments before the channel is read or installed,
        // so a listener from an older setup can never satisfy a retry.
        advanceSetupGeneration()
        val generation = setupGeneration
        var activeChannel: WifiP2pManager.Channel? = null
        try {
            // The disconnect listener reads activeChannel, which is assigned only after initialize
            // returns, and acts only while that channel is still p2pChannel; a disconnect of a
            // replaced channel is ignored.
            val channel = radio.initialize(appContext, Looper.getMainLooper()) {
                postForRun(runId) {
                    val current = activeChannel ?: return@postForRun
                    if (p2pChannel !== current) return@postForRun
                    // Channel loss invalidates discovery, setup and group
                    // ownership.  Recovery creates a fresh channel and
                    // fresh derived state instead of reusing either.
                    p2pChannel = null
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
                    tearingDown = false
                    dnsSdRearmInProgress = false
                    logTransport("channel_disconnected")
                    // Election windows restart for the fresh channel.
                    restartPeerElectionWindows()
                    // No retry is scheduled while the radio is off; the enabled broadcast restarts
                    // setup instead.
                    if (p2pRadioEnabled) scheduleSetupRetry(runId, "Wi-Fi Direct channel disconnected")
                }
            }
            activeChannel = channel
            // If the run stopped, a newer setup began or the radio went off during initialize,
            // this channel is discarded.
            if (!isActiveRun(runId) || setupGeneration != generation || !p2pRadioEnabled) {
                // initialize can return null, in which case the close call is skipped.
                runCatching { channel?.close() }
                return
            }
            // Registrations belong to the channel they were made on, so replacing the channel
            // closes the old one and forces registration again.
            p2pChannel?.takeIf { it !== channel }?.let { previous ->
                runCatching { previous.close() }
                localServiceRegistered = false
                serviceRequestRegistered = false
            }
            p2pChannel = channel
            // Reached when initialize returned null.
            if (p2pChannel == null) {
                scheduleSetupRetry(runId, "Unable to initialize Wi-Fi Direct channel")
                return
            }

            // Both DNS-SD listeners only act for the channel they were installed on.
            radio.setDnsSdResponseListeners(
                channel,
                { instanceName, registrationType, srcDevice ->
                    postForRun(runId) {
                        // This checks run, radio and channel but not the setup generation, so
                        // responses keep arriving across a DNS-SD rearm on the same channel.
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

            // DnsSdPeerParser builds the instance name and record from config and the security
            // material; registration happens later, in registerLocalService.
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
            // Other runtime failures during initialization fall back to the backoff retry.
            scheduleSetupRetry(runId, "Wi-Fi Direct initialization failed: ${safeMessage(failure)}")
        }
    }

    // Queries the framework group once before advertising. An existing group halts the run, and an
    // answer of no group continues with advertising. A timeout or thrown error also continues
    // (fail open), with a limited number of later rechecks.
    private fun inspectExistingGroupThenAdvertise(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration)) return

        // Shared by the timeout job and the group callback, which both run on the main thread;
        // whichever comes first settles the query, and the other then does nothing.
        var callbackSettled = false
        val callbackTimeout = runScope?.launch {
            // Waits 4 s for the group callback; after that, advertising starts without the answer.
            delay(4_000)
            if (!callbackSettled && isActiveSetup(runId, channel, runGeneration)) {
                callbackSettled = true
                val failureDetail = "Wi-Fi Direct group query timed out; continuing discovery"
                logTransport("initial_group_query_timeout", failureDetail)
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "P2P_GROUP_QUERY_TIMEOUT",
                        detail = failureDetail,
                        retrying = true
                    )
                )
                registerLocalService(runId)
                scheduleInitialGroupFailOpenRecheck(runId, channel, runGeneration)
            }
        }
        try {
            wifiP2pManager.requestGroupInfo(channel) { group ->
                postForRun(runId) {
                    if (callbackSettled || !isActiveSetup(runId, channel, runGeneration)) {
                        return@postForRun
                    }
                    callbackSettled = true
                    callbackTimeout?.cancel()
                    // Any group present at this point was not formed by this run, so the run halts
                    // with the policy's failure.
                    if (group != null) {
                        val failure = WifiDirectStartupPolicy.existingGroupFailure()
                        logTransport("foreign_existing_group_rejected")
                        haltWithError(failure.code, failure.detail)
                    } else {
                        // An answer of no group resets the recheck budget.
                        initialGroupFailOpenRechecks = 0
                        registerLocalService(runId)
                    }
                }
            }
        } catch (failure: SecurityException) {
            callbackSettled = true
            callbackTimeout?.cancel()
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        } catch (failure: RuntimeException) {
            callbackSettled = true
            callbackTimeout?.cancel()
            val failureDetail =
                "Unable to inspect current P2P group; continuing discovery: ${safeMessage(failure)}"
            logTransport("initial_group_query_failed", failureDetail)
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "P2P_GROUP_QUERY_FAILED",
                    detail = failureDetail,
                    retrying = true
                )
            )
            registerLocalService(runId)
            scheduleInitialGroupFailOpenRecheck(runId, channel, runGeneration)
        }
    }

    // Allows at most MAX_INITIAL_GROUP_FAIL_OPEN_RECHECKS re-queries, each
    // INITIAL_GROUP_FAIL_OPEN_RECHECK_MILLIS after a failed or timed-out group query. The budget
    // resets only when a query answers with no group, and a recheck that finds a group halts the
    // run as at start.
    private fun scheduleInitialGroupFailOpenRecheck(
        runId: Long,
        channel: WifiP2pManager.Channel,
        expectedGeneration: Long
    ) {
        if (initialGroupFailOpenRechecks >= MAX_INITIAL_GROUP_FAIL_OPEN_RECHECKS) return
        initialGroupFailOpenRechecks += 1
        runScope?.launch {
            delay(INITIAL_GROUP_FAIL_OPEN_RECHECK_MILLIS)
            // No recheck is made once setup has moved on, or while this run has a formed group, is
            // connecting or is tearing down.
            if (!isActiveSetup(runId, channel, expectedGeneration) ||
                groupFormed ||
                connectingPeerId != null ||
                tearingDown
            ) {
                return@launch
            }
            // The attempt is logged against a fixed total of 2, which equals
            // MAX_INITIAL_GROUP_FAIL_OPEN_RECHECKS.
            logTransport(
                "initial_group_query_recheck",
                "attempt=$initialGroupFailOpenRechecks/2"
            )
            inspectExistingGroupThenAdvertise(runId)
        }
    }

    // First step of the setup chain addLocalService, addServiceRequest, discoverServices. A step
    // that is already registered skips to the next. Each listener acts only while run, channel and
    // setup generation are unchanged, and a failure schedules a setup retry.
    internal fun registerLocalService(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val service = localService ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration)) return
        if (localServiceRegistered) {
            registerServiceRequest(runId)
            return
        }

        try {
            wifiP2pManager.addLocalService(
                channel,
                service,
                actionListener(
                    success = {
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            localServiceRegistered = true
                            logTransport("advertisement_registered")
                            registerServiceRequest(runId)
                        }
                    },
                    failure = { reason ->
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            scheduleSetupRetry(
                                runId,
                                "DNS-SD advertisement failed: ${reasonLabel(reason)}"
                            )
                        }
                    }
                )
            )
        } catch (failure: SecurityException) {
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        }
    }

    // Second step of the setup chain; once the service request is registered, it goes on to
    // discovery.
    internal fun registerServiceRequest(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val request = serviceRequest ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration)) return
        if (serviceRequestRegistered) {
            startDiscovery(runId)
            return
        }

        try {
            wifiP2pManager.addServiceRequest(
                channel,
                request,
                actionListener(
                    success = {
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            serviceRequestRegistered = true
                            logTransport("service_request_registered")
                            startDiscovery(runId)
                        }
                    },
                    failure = { reason ->
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            scheduleSetupRetry(
                                runId,
                                "DNS-SD request failed: ${reasonLabel(reason)}"
                            )
                        }
                    }
                )
            )
        } catch (failure: SecurityException) {
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        }
    }

    // Starts DNS-SD service discovery when setup is complete and the transport is idle: no
    // teardown, rearm, formed group, connect attempt or pending discovery start. On success it
    // resets the setup failure count, publishes DISCOVERING, arms the watchdog and tries a
    // candidate.
    internal fun startDiscovery(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration) ||
            tearingDown ||
            dnsSdRearmInProgress ||
            groupFormed ||
            connectingPeerId != null ||
            !serviceRequestRegistered ||
            discoveryStarting
        ) {
            return
        }
        // Location services can be turned off while running; that halts the run rather than
        // retrying.
        locationServicesFailure()?.let { failure ->
            haltWithError(failure.code, failure.detail)
            return
        }
        discoveryWatchdogJob?.cancel()
        discoveryWatchdogJob = null
        // Set before the call; both listener outcomes and both catch blocks clear it.
        discoveryStarting = true

        try {
            // In the success listener, a group formed or a connect started while the call was
            // pending leaves the phase as it is, and only discoveryStarting is cleared.
            wifiP2pManager.discoverServices(
                channel,
                actionListener(
                    success = {
                        if (!isActiveSetup(runId, channel, runGeneration)) return@actionListener
                        discoveryStarting = false
                        if (groupFormed || connectingPeerId != null) return@actionListener
                        setupFailureCount = 0
                        setupRetryJob?.cancel()
                        setupRetryJob = null
                        phase = MeshTransportPhase.DISCOVERING
                        detail = "Advertising and discovering nearby AlvoRa nodes"
                        logTransport("discovery_started")
                        publishSnapshot()
                        scheduleDiscoveryWatchdog(runId)
                        maybeConnectCandidate(runId)
                    },
                    failure = { reason ->
                        if (!isActiveSetup(runId, channel, runGeneration)) {
                            return@actionListener
                        }
                        discoveryStarting = false
                        logTransport("discovery_failed", reasonLabel(reason))
                        scheduleSetupRetry(
                            runId,
                            "DNS-SD discovery failed: ${reasonLabel(reason)}"
                        )
                    }
                )
            )
        } catch (failure: SecurityException) {
            discoveryStarting = false
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        } catch (failure: RuntimeException) {
            discoveryStarting = false
            scheduleSetupRetry(
                runId,
                "DNS-SD discovery failed: ${safeMessage(failure)}"
            )
        }
    }

    // Checks discovery after each discoveryHealthCheckMillis. The job clears its own handle first,
    // so the reschedule in verifyDiscoveryStillRunning does not cancel the job that is running it.
    private fun scheduleDiscoveryWatchdog(runId: Long) {
        val channel = p2pChannel ?: return
        val runGeneration = setupGeneration
        discoveryWatchdogJob?.cancel()
        discoveryWatchdogJob = runScope?.launch {
            delay(config.discoveryHealthCheckMillis)
            discoveryWatchdogJob = null
            if (!isActiveSetup(runId, channel, runGeneration) ||
                groupFormed ||
                connectingPeerId != null ||
                tearingDown ||
                dnsSdRearmInProgress
            ) {
                return@launch
            }
            verifyDiscoveryStillRunning(runId)
        }
    }

    // Asks the framework for its discovery state. A STOPPED answer cancels the watchdog and
    // restarts discovery; any other answer leaves the re-armed watchdog to check again later.
    private fun verifyDiscoveryStillRunning(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration) ||
            groupFormed ||
            connectingPeerId != null ||
            tearingDown ||
            dnsSdRearmInProgress
        ) {
            return
        }
        // Re-arm the watchdog, then restart discovery if the framework reports it stopped.
        scheduleDiscoveryWatchdog(runId)
        try {
            wifiP2pManager.requestDiscoveryState(channel) { state ->
                postForRun(runId) {
                    if (!isActiveSetup(runId, channel, runGeneration)) return@postForRun
                    if (groupFormed || connectingPeerId != null || tearingDown || dnsSdRearmInProgress) {
                        return@postForRun
                    }
                    if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                        discoveryWatchdogJob?.cancel()
                        discoveryWatchdogJob = null
                        startDiscovery(runId)
                    }
                }
            }
        } catch (failure: SecurityException) {
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        } catch (_: RuntimeException) {
            // The rescheduled watchdog repeats the check later.
        }
    }

    // Records the identity claimed in a DNS-SD service response only as evidence; peers are added
    // only from verified TXT records. Responses that cannot be parsed and null devices are
    // ignored.
    private fun onDnsServiceResponse(
        instanceName: String,
        registrationType: String,
        sourceDevice: WifiP2pDevice?
    ) {
        if (!running || sourceDevice == null) return
        val evidence = DnsSdPeerParser.parseServiceEvidence(
            instanceName = instanceName,
            registrationType = registrationType,
            deviceAddress = sourceDevice.deviceAddress,
            config = config
        ) ?: return
        // A later response from the same address replaces the earlier evidence.
        serviceEvidenceByAddress[evidence.deviceAddress] = evidence
        logTransport("dns_service_tentative", peerId = evidence.peerId)
    }

    // Filters a TXT record in order. A wrong domain is ignored without a report. A namespace or
    // protocol mismatch, a failed signature parse, or a conflict with stored service evidence
    // rejects the address. Otherwise the address's rejection markers are cleared and the peer is
    // learned.
    private fun onDnsTxtRecord(
        fullDomain: String,
        txtRecord: Map<String, String>,
        srcDevice: WifiP2pDevice?
    ) {
        if (!running) return

        val device = srcDevice ?: return
        if (!DnsSdPeerParser.isExpectedTxtDomain(fullDomain, config)) return

        val namespaceMismatch = DnsSdPeerParser.hasNamespaceMismatch(txtRecord, config)
        val protocolMismatch = DnsSdPeerParser.hasProtocolMismatch(txtRecord)
        if (namespaceMismatch || protocolMismatch) {
            // Addresses are trimmed and lowercased before they key the rejection sets. A null
            // address becomes empty, which rejectDiscoveryAddress ignores.
            val address = device.deviceAddress?.trim()?.lowercase().orEmpty()
            // When both values mismatch, the namespace reason is the one passed on.
            rejectDiscoveryAddress(
                address,
                if (namespaceMismatch) {
                    "AlvoRa incident namespace does not match"
                } else {
                    "AlvoRa protocol version does not match"
                }
            )
            // Set.add returns true only for a new address, so each address reports the mismatch
            // once until the set is cleared.
            if (namespaceMismatch && address.isNotEmpty() && namespaceMismatchAddresses.add(address)) {
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "MESH_NAMESPACE_MISMATCH",
                        detail = "A nearby AlvoRa app is using an incompatible mesh namespace",
                        retrying = false
                    )
                )
            }
            if (protocolMismatch && address.isNotEmpty() && protocolMismatchAddresses.add(address)) {
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "MESH_PROTOCOL_MISMATCH",
                        detail = "A nearby AlvoRa app uses an incompatible link protocol",
                        retrying = false
                    )
                )
            }
            return
        }

        // Only TXT records whose signature verifies, and whose identity agrees
        // with any DNS-SD service evidence for the same address, become peers.
        val address = device.deviceAddress?.trim()?.lowercase().orEmpty()
        // A null result from the parser is treated as a failed verification.
        val parsed = DnsSdPeerParser.parse(
            fullDomain = fullDomain,
            record = txtRecord,
            deviceAddress = address,
            config = config,
            securityMaterial = securityMaterial,
            nowMillis = clock()
        )
        if (parsed == null) {
            rejectDiscoveryAddress(address, "Signed AlvoRa TXT verification failed")
            return
        }
        val serviceEvidence = serviceEvidenceByAddress[address]
        // Missing service evidence does not block the peer; only evidence that exists and
        // conflicts does.
        if (serviceEvidence != null &&
            !DnsSdPeerParser.identitiesMatch(serviceEvidence.peerId, parsed.peerId)
        ) {
            rejectDiscoveryAddress(address, "DNS-SD service and signed TXT identities conflict")
            return
        }
        // Success clears earlier rejection and mismatch markers, so a later rejection of this
        // address is reported again.
        discoveryAuthRejectedAddresses.remove(address)
        namespaceMismatchAddresses.remove(parsed.deviceAddress)
        protocolMismatchAddresses.remove(parsed.deviceAddress)
        logTransport("dns_txt_authenticated", peerId = parsed.peerId)

        learnDiscoveredPeer(parsed)
    }

    // Drops every peer advertised from the address and announces PeerLost for each. It reports
    // DISCOVERY_AUTH_REJECTED once per address. If the address is the one being connected, that
    // peer is backed off and the attempt is torn down.
    private fun rejectDiscoveryAddress(address: String, reason: String) {
        if (address.isBlank()) return
        // The matching peers are collected first, so the map is not modified while it is being
        // filtered.
        val removedPeerIds = peers.values
            .filter { it.peer.deviceAddress.equals(address, ignoreCase = true) }
            .map { it.peer.peerId }
        removedPeerIds.forEach { peerId ->
            peers.remove(peerId)
            knownPeerIds.remove(peerId)
            emitNonCritical(MeshTransportEvent.PeerLost(peerId))
        }
        if (removedPeerIds.isNotEmpty()) publishSnapshot()
        if (discoveryAuthRejectedAddresses.add(address)) {
            logTransport("dns_txt_rejected", reason)
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "DISCOVERY_AUTH_REJECTED",
                    detail = reason,
                    retrying = false
                )
            )
        }
        // Teardown uses activeRunId because this path carries no run id of its own.
        if (address.equals(connectingPeerAddress, ignoreCase = true)) {
            val currentPeer = connectingPeerId
            if (currentPeer != null) {
                failPeer(currentPeer, reason)
                teardownGroupAndRestart(activeRunId, reason, applyBackoff = true)
            }
        }
    }

    // Adds or refreshes a verified peer. An address already held by a different peer id is
    // refused. For a known id whose address changed, PeerAddressRotationPolicy chooses between
    // refusing, rotating to the new address, and a plain refresh.
    private fun learnDiscoveredPeer(discovered: DiscoveredWifiDirectPeer) {
        val existing = peers[discovered.peerId]
        val addressOwner = peers.values.firstOrNull { runtime ->
            runtime.peer.deviceAddress.equals(discovered.deviceAddress, ignoreCase = true) &&
                runtime.peer.peerId != discovered.peerId
        }
        if (addressOwner != null) {
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "DEVICE_IDENTITY_CHANGED",
                    detail = "One Wi-Fi Direct address advertised multiple peer identities",
                    retrying = false
                )
            )
            return
        }
        if (existing != null) {
            val addressChanged = !existing.peer.deviceAddress.equals(discovered.deviceAddress, ignoreCase = true)
            // The policy receives whether the address changed, whether the peer has a live logical
            // link, whether it is being connected, its address epoch with the current discovery
            // epoch, both lastSeen times, and the freshness window.
            when (PeerAddressRotationPolicy.decide(
                addressChanged,
                logicalLinkLedger.current(discovered.peerId) != null,
                connectingPeerId == discovered.peerId,
                existing.addressObservationEpoch,
                discoveryEpoch,
                existing.peer.lastSeenMillis,
                discovered.lastSeenMillis,
                addressRotationFreshnessMillis()
            )) {
                PeerAddressChangeDecision.REJECT_IN_USE -> {
                    emitNonCritical(
                        MeshTransportEvent.Error(
                            code = "PEER_ADDRESS_CHANGED_DURING_LINK",
                            detail = "Peer ${discovered.peerId} changed Wi-Fi Direct address while in use",
                            retrying = false
                        )
                    )
                    return
                }
                PeerAddressChangeDecision.REJECT_CONCURRENT_FRESH -> {
                    emitNonCritical(
                        MeshTransportEvent.Error(
                            code = "PEER_ID_COLLISION",
                            detail = "Peer ${discovered.peerId} appeared concurrently from two addresses",
                            retrying = false
                        )
                    )
                    return
                }
                PeerAddressChangeDecision.ROTATE -> {
                    // A rotation restarts the peer's election window at the new sighting, never
                    // below 0, and clears its backoff.
                    existing.electionWindow.restart(discovered.lastSeenMillis.coerceAtLeast(0L))
                    existing.failureCount = 0
                    existing.retryNotBeforeMillis = 0L
                    logTransport(
                        "peer_address_rotated",
                        "recovery=${discovered.peerId == lastLinkedPeerId}",
                        discovered.peerId
                    )
                }
                PeerAddressChangeDecision.REFRESH -> Unit
            }
        }
        // New peers are stamped with the current discovery epoch; a refreshed peer takes the new
        // record and epoch.
        if (existing == null) {
            peers[discovered.peerId] = PeerRuntime(discovered, discoveryEpoch)
            knownPeerIds += discovered.peerId
        } else {
            existing.peer = discovered
            existing.addressObservationEpoch = discoveryEpoch
        }
        // PeerDiscovered is emitted for every accepted record, refreshes included.
        emitNonCritical(MeshTransportEvent.PeerDiscovered(discovered.publicModel()))
        publishSnapshot()
        // While no group is accepted, a group-info query checks whether one has formed; then a
        // connect is attempted.
        if (!ownsCurrentGroup) requestGroupInfo(activeRunId)
        maybeConnectCandidate(activeRunId)
    }

    // Picks the next peer to connect to when idle. A peer is eligible once both its election
    // window and its backoff have passed. Eligible peers sort with preferred initiators first,
    // then by PeerElection.candidateComparator. If none is eligible, one retry is scheduled for
    // the earliest future eligibility.
    internal fun maybeConnectCandidate(runId: Long) {
        if (!isActiveRun(runId) || p2pChannel == null || tearingDown || groupFormed) return
        if (connectingPeerId != null) return

        candidateRetryJob?.cancel()
        candidateRetryJob = null

        val currentMillis = clock()
        var nextEligibleAt = Long.MAX_VALUE
        val candidates = peers.values.mapNotNull { runtime ->
            val preferredInitiator = PeerElection.shouldInitiate(config.localPeerId, runtime.peer.peerId)
            val electionEligibleAt = runtime.electionWindow.eligibleAtMillis(
                localPeerId = config.localPeerId,
                remotePeerId = runtime.peer.peerId,
                passiveFallbackMillis = config.passiveConnectFallbackMillis
            )
            // Example: the election window opens at 1 200 and backoff ends at 1 500, so eligibleAt
            // is 1 500, and with now at 1 000 the peer is not yet a candidate.
            val eligibleAt = maxOf(electionEligibleAt, runtime.retryNotBeforeMillis)
            if (eligibleAt <= currentMillis) {
                preferredInitiator to runtime.peer
            } else {
                // Example: with peers eligible at 1 500 and 4 000 and now at 1 000, the retry runs
                // after 500 ms.
                nextEligibleAt = minOf(nextEligibleAt, eligibleAt)
                null
            }
        }.sortedWith(
            Comparator { left, right ->
                if (left.first != right.first) return@Comparator if (left.first) -1 else 1
                // Pairs whose flag is true, meaning this node should initiate, come first; only
                // within the same flag does the peer comparator decide.
                PeerElection.candidateComparator.compare(left.second, right.second)
            }
        ).map { it.second }
        if (candidates.isEmpty()) {
            if (nextEligibleAt != Long.MAX_VALUE) {
                candidateRetryJob = runScope?.launch {
                    delay(nextEligibleAt - currentMillis)
                    maybeConnectCandidate(runId)
                }
            }
            return
        }
        // Rotate past the most recently linked peer so other neighbours get a turn.
        var pick = 0
        val lastLinked = lastLinkedPeerId
        if (lastLinked != null && candidates.size > 1) {
            val oldIndex = candidates.indexOfFirst { it.peerId == lastLinked }
            if (oldIndex >= 0) {
                // Example: with candidates [A, B, C] and B last linked, C is picked; with C last
                // linked the index wraps to 0 and A is picked. A last-linked peer that is not a
                // candidate leaves pick at 0.
                pick = (oldIndex + 1) % candidates.size
            }
        }
        connectTo(runId, candidates[pick])
    }

    // Starts one connect attempt. It builds a 2.4 GHz WifiP2pConfig, marks the peer as connecting
    // under a new attempt generation, arms a connect timeout, calls connect and polls group info
    // until a group forms. Failures back the peer off and tear down with backoff; a
    // SecurityException halts the run.
    private fun connectTo(runId: Long, peer: DiscoveredWifiDirectPeer) {
        val p2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val expectedSetupGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, expectedSetupGeneration)) return
        if (connectingPeerId != null || groupFormed) return

        // MacAddress.fromString throws IllegalArgumentException for a malformed address; that peer
        // is backed off and the next candidate is tried.
        val wifiConfig = try {
            WifiP2pConfig.Builder()
                .setDeviceAddress(MacAddress.fromString(peer.deviceAddress))
                .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
                .build()
        } catch (_: IllegalArgumentException) {
            failPeer(peer.peerId, "Invalid Wi-Fi Direct address")
            maybeConnectCandidate(runId)
            return
        }

        // Discovery health checks pause while a connect is in flight.
        discoveryWatchdogJob?.cancel()
        discoveryWatchdogJob = null
        // The new generation makes listeners, timeouts and polls of any earlier attempt ignore
        // themselves.
        connectAttemptGeneration = nextSequence(connectAttemptGeneration)
        val expectedConnectAttemptGeneration = connectAttemptGeneration
        connectingPeerId = peer.peerId
        connectingPeerAddress = peer.deviceAddress
        connectAttemptCount++
        waitingForSystemConsent = true
        phase = MeshTransportPhase.CONNECTING
        detail = "Connecting to ${peer.peerId}; requesting 2.4 GHz"
        logTransport("connect_started", "attempt=${connectAttemptCount}", peer.peerId)
        publishSnapshot()
        // Tells consumers that a system prompt may appear for this peer.
        emitNonCritical(MeshTransportEvent.SystemConsentMayBeRequired(peer.peerId))

        connectTimeoutJob?.cancel()
        // If no group has formed after connectTimeoutMillis, the attempt fails, the peer backs off
        // and the group is torn down.
        connectTimeoutJob = runScope?.launch {
            delay(config.connectTimeoutMillis)
            if (
                isActiveConnectAttempt(
                    runId,
                    channel,
                    expectedSetupGeneration,
                    peer.peerId,
                    expectedConnectAttemptGeneration,
                ) && !groupFormed
            ) {
                waitingForSystemConsent = false
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "P2P_CONNECT_TIMEOUT",
                        detail = "Wi-Fi Direct connection timed out",
                        retrying = true,
                    ),
                )
                failPeer(peer.peerId, "Connection timed out")
                logTransport("connect_timeout", peerId = peer.peerId)
                teardownGroupAndRestart(runId, "P2P connection timeout", applyBackoff = true)
            }
        }

        try {
            // The success listener only means the framework accepted the request; group formation
            // is seen through group-info polling and broadcasts.
            p2pManager.connect(
                channel,
                wifiConfig,
                actionListener(
                    success = {
                        if (!isActiveConnectAttempt(runId, channel, expectedSetupGeneration, peer.peerId, expectedConnectAttemptGeneration)) {
                            return@actionListener
                        }
                        logTransport("connect_request_accepted", peerId = peer.peerId)
                        publishSnapshot()
                    },
                    failure = { reason ->
                        if (!isActiveConnectAttempt(runId, channel, expectedSetupGeneration, peer.peerId, expectedConnectAttemptGeneration)) {
                            return@actionListener
                        }
                        waitingForSystemConsent = false
                        val failureDetail = "Wi-Fi Direct connect failed: ${reasonLabel(reason)}"
                        logTransport("connect_request_failed", failureDetail, peer.peerId)
                        emitNonCritical(MeshTransportEvent.Error("P2P_CONNECT_FAILED", failureDetail, true))
                        failPeer(peer.peerId, failureDetail)
                        teardownGroupAndRestart(runId, failureDetail, applyBackoff = true)
                    },
                ),
            )
            startConnectProgressPolling(
                runId,
                channel,
                expectedSetupGeneration,
                peer.peerId,
                expectedConnectAttemptGeneration,
            )
        } catch (securityException: SecurityException) {
            // Permission loss drops the connecting claim before halting.
            waitingForSystemConsent = false
            invalidateConnectAttempt(clearPeer = true)
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(securityException)}")
        } catch (runtimeException: RuntimeException) {
            waitingForSystemConsent = false
            val failureDetail = "Wi-Fi Direct connect failed: ${safeMessage(runtimeException)}"
            failPeer(peer.peerId, failureDetail)
            teardownGroupAndRestart(runId, failureDetail, applyBackoff = true)
        }
    }

    // Polls group info every CONNECT_PROGRESS_POLL_MILLIS while this exact attempt is current and
    // no group has formed; overlapping polls coalesce in groupInfoGate.
    private fun startConnectProgressPolling(
        runId: Long,
        channel: WifiP2pManager.Channel,
        expectedSetupGeneration: Long,
        peerId: String,
        expectedConnectAttemptGeneration: Long,
    ) {
        connectProgressPollJob?.cancel()
        connectProgressPollJob = runScope?.launch {
            while (
                isActiveConnectAttempt(
                    runId,
                    channel,
                    expectedSetupGeneration,
                    peerId,
                    expectedConnectAttemptGeneration,
                ) && !groupFormed
            ) {
                requestGroupInfo(runId)
                delay(CONNECT_PROGRESS_POLL_MILLIS)
            }
        }
    }

    // Issues at most one group-info query at a time. Each query carries a token of setup
    // generation, group generation and request id, and its callback and timeout act only while all
    // three and the channel are still current. After a timeout or thrown error, the query reruns
    // at once if another was asked for meanwhile, or is retried after P2P_QUERY_RETRY_MILLIS.
    private fun requestGroupInfo(runId: Long, confirmingGroupLoss: Boolean = false) {
        val p2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val expectedSetupGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, expectedSetupGeneration) || tearingDown) return
        if (!groupInfoGate.request()) {
            // A request is already in flight; keep any pending loss confirmation for the rerun.
            pendingGroupLossConfirmation = pendingGroupLossConfirmation || confirmingGroupLoss
            return
        }
        // Request ids advance with each query, so a late callback from an earlier query fails the
        // id check.
        groupInfoRequestSequence = nextSequence(groupInfoRequestSequence)
        val requestId = groupInfoRequestSequence
        val callbackToken = WifiDirectRecoveryToken(
            setupGeneration = expectedSetupGeneration,
            groupGeneration = groupStateGeneration,
            requestId = requestId,
        )
        activeGroupInfoRequestId = requestId
        groupInfoCallbackTimeoutJob?.cancel()
        groupInfoCallbackTimeoutJob = runScope?.launch {
            delay(P2P_QUERY_CALLBACK_TIMEOUT_MILLIS)
            if (isCurrentGroupInfoRequest(runId, channel, callbackToken)) {
                // clearGroupInfoRequest releases the gate and reports whether a coalesced request
                // is waiting; the pending confirmation flag is consumed along with it.
                val rerun = clearGroupInfoRequest(requestId)
                val rerunConfirming = pendingGroupLossConfirmation
                pendingGroupLossConfirmation = false
                logTransport("group_info_callback_timeout")
                // A timed-out loss confirmation is retried as another confirmation rather than as
                // a plain query.
                if (rerun) requestGroupInfo(runId, rerunConfirming) else {
                    scheduleGroupInfoQueryRetry(runId, callbackToken.groupGeneration, confirmingGroupLoss)
                }
            }
        }
        try {
            p2pManager.requestGroupInfo(channel) { group ->
                postForRun(runId) {
                    if (!isCurrentGroupInfoRequest(runId, channel, callbackToken)) {
                        logTransport("stale_group_info_ignored")
                        return@postForRun
                    }
                    val rerun = clearGroupInfoRequest(requestId)
                    // The pending flag is taken before onGroupInfo runs, since onGroupInfo may
                    // start queries of its own.
                    val rerunConfirming = pendingGroupLossConfirmation
                    pendingGroupLossConfirmation = false
                    groupCallbackCount++
                    logTransport("group_info_callback", "present=${group != null}")
                    onGroupInfo(runId, group, confirmingGroupLoss)
                    if (rerun && isActiveRun(runId) && !tearingDown) requestGroupInfo(runId, rerunConfirming)
                }
            }
        } catch (securityException: SecurityException) {
            clearGroupInfoRequest(requestId)
            pendingGroupLossConfirmation = false
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(securityException)}")
        } catch (runtimeException: RuntimeException) {
            val rerun = clearGroupInfoRequest(requestId)
            val rerunConfirming = pendingGroupLossConfirmation
            pendingGroupLossConfirmation = false
            logTransport("group_info_request_failed", safeMessage(runtimeException))
            if (rerun) requestGroupInfo(runId, rerunConfirming) else {
                scheduleGroupInfoQueryRetry(runId, callbackToken.groupGeneration, confirmingGroupLoss)
            }
        }
    }

    /**
     * Handles a group-info reply: checks which remote devices are authenticated
     * AlvoRa peers, retries while verification or the frequency report is
     * pending, and tears the group down when the band is unusable.
     */
    private fun onGroupInfo(
        runId: Long,
        group: WifiP2pGroup?,
        confirmingGroupLoss: Boolean
    ) {
        if (!isActiveRun(runId) || tearingDown) return
        // A null group is judged by whether this run had evidence of a group. With evidence it is
        // a possible loss; without it, the group has simply not formed yet.
        if (group == null) {
            val missingGroupNeedsConfirmation = hasGroupEvidence()
            if (missingGroupNeedsConfirmation) {
                logTransport(
                    if (confirmingGroupLoss) "group_missing_confirmed" else "group_missing_transient",
                )
                // The policy decides whether this observation alone tears down. Otherwise a
                // confirming query follows GROUP_LOSS_CONFIRMATION_MILLIS later, and its
                // missing-group answer is passed to the policy as a confirmation.
                if (
                    WifiDirectRecoveryPolicy.shouldTearDownAfterLossObservation(
                        groupWasFormed = missingGroupNeedsConfirmation,
                        confirmingObservation = confirmingGroupLoss,
                    )
                ) {
                    groupLossConfirmationJob = null
                    teardownGroupAndRestart(runId, "P2P group disconnected", applyBackoff = true)
                } else {
                    scheduleGroupLossConfirmation(runId)
                }
                return
            }
            // Without earlier group evidence a missing group is not a disconnect.
            // Retain the connecting claim and only query again.
            currentGroupPeerAddress = null
            currentGroupOwnerPeerId = null
            ownsCurrentGroup = false
            helloVerifiedCurrentGroup = false
            operatingFrequencyMhz = 0
            frequencyVerificationAttempts = 0
            groupPeerVerificationAttempts = 0
            currentGroupAllowedPeerIds = emptySet()
            currentGroupAcceptedAddresses = emptySet()
            // Only a connect attempt keeps polling; an idle run waits for the next broadcast.
            if (connectingPeerId != null) scheduleGroupInfoQueryRetry(runId, groupStateGeneration, false)
            return
        }
        groupLossConfirmationJob?.cancel()
        groupLossConfirmationJob = null
        // A group appearing ends any wait for the system prompt.
        waitingForSystemConsent = false
        logTransport("group_present", "reportedFrequencyMhz=${group.frequency}")
        val fallbackIntentPeerId = connectingPeerId
        val alreadyHelloVerified = helloVerifiedCurrentGroup
        // The target address comes from the connect attempt, or from the connecting peer's record
        // if no address was stored.
        val requestedPeerAddress = connectingPeerAddress
            ?: fallbackIntentPeerId?.let { peers[it]?.peer?.deviceAddress }

        // When this device owns the group, the remote members are its clients; when it is a
        // client, the only remote member is the owner. Addresses are trimmed and lowercased, and
        // blank ones are dropped.
        val remoteAddresses = if (group.isGroupOwner) {
            group.clientList.orEmpty().mapNotNull { it.deviceAddress?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }
        } else {
            listOfNotNull(group.owner?.deviceAddress?.trim()?.lowercase()?.takeIf { it.isNotEmpty() })
        }

        // Each remote address maps to the verified peer advertised from it, or to null when
        // unknown.
        val authenticatedByAddress = remoteAddresses.associateWith { address ->
            peerIdForAddress(address)
        }

        val requestedTargetPresent = requestedPeerAddress != null && remoteAddresses.any {
            it.equals(requestedPeerAddress, ignoreCase = true)
        }
        val authenticatedMemberIds =
            authenticatedByAddress.values.filterNotNull().toSet()
        // The connect target counts as allowed when its address is in the group, even if no peer
        // record maps to that address.
        val authenticatedAllowedPeerIds = authenticatedMemberIds.toMutableSet()
        if (requestedTargetPresent && fallbackIntentPeerId != null) {
            authenticatedAllowedPeerIds += fallbackIntentPeerId
        }
        // Unknown addresses other than the connect target. Example: with clients [a, b], a being
        // the target mapped to P1 and b unknown, the members are {P1}, the allowlist is {P1} and b
        // is unrelated, so the group is rejected before HELLO verification.
        val unrelatedRemoteAddresses = authenticatedByAddress
            .filter { (address, peerId) ->
                peerId == null && !address.equals(requestedPeerAddress, ignoreCase = true)
            }
            .keys

        // Once the exact group has passed HELLO validation, any membership
        // change is another group and must never widen the active allowlist.
        if (
            alreadyHelloVerified &&
            currentGroupAcceptedAddresses.isNotEmpty() &&
            remoteAddresses.any { it !in currentGroupAcceptedAddresses }
        ) {
            rejectForeignP2pGroup("Ignored a changed Wi-Fi Direct group containing an unauthenticated device")
            return
        }

        // The policy weighs three facts: the group is already HELLO-verified, it has a verified
        // member, and the connect target is present.
        if (!
            WifiDirectRecoveryPolicy.isAuthenticatedGroup(
                alreadyHelloVerified = alreadyHelloVerified,
                hasAuthenticatedMember = authenticatedMemberIds.isNotEmpty(),
                initiatedTargetAddressPresent = requestedTargetPresent,
            )
        ) {
            // Because && binds tighter than ||, the group is rejected either when there is no
            // connect attempt and some remote member exists, or after
            // MAX_GROUP_PEER_VERIFICATION_ATTEMPTS. Otherwise group info is asked again after
            // GROUP_PEER_VERIFICATION_RETRY_MILLIS, for up to 8 × 500 ms = 4 s.
            if (fallbackIntentPeerId == null && remoteAddresses.isNotEmpty() ||
                groupPeerVerificationAttempts >= MAX_GROUP_PEER_VERIFICATION_ATTEMPTS
            ) {
                rejectForeignP2pGroup("Ignored a Wi-Fi Direct group with no authenticated AlvoRa member")
                return
            }

            groupPeerVerificationAttempts += 1
            detail = "Waiting for the P2P group to report the authenticated AlvoRa peer"
            logTransport(
                "group_peer_verification_wait",
                "attempt=$groupPeerVerificationAttempts/$MAX_GROUP_PEER_VERIFICATION_ATTEMPTS",
                fallbackIntentPeerId,
            )
            publishSnapshot()
            groupInfoRetryJob?.cancel()
            groupInfoRetryJob = runScope?.launch {
                delay(GROUP_PEER_VERIFICATION_RETRY_MILLIS)
                if (isActiveRun(runId) && !tearingDown) {
                    requestGroupInfo(runId)
                }
            }
            return
        }

        // A group becomes current only after a matching HELLO accepts a peer.
        // Unknown group members are untrusted transport-layer peers.
        if (!alreadyHelloVerified && unrelatedRemoteAddresses.isNotEmpty()) {
            rejectForeignP2pGroup("Ignored a Wi-Fi Direct group containing an unauthenticated device")
            return
        }
        groupPeerVerificationAttempts = 0
        // From here on the group counts as accepted: teardown removes it, and connection info may
        // be queried.
        ownsCurrentGroup = true
        // The allowlist and accepted addresses are set at acceptance and left unchanged once HELLO
        // has verified the group.
        if (!alreadyHelloVerified) {
            currentGroupAllowedPeerIds = authenticatedAllowedPeerIds
            currentGroupAcceptedAddresses = remoteAddresses.toSet()
        }
        // The remote peer address is the first member whose id is allowed, otherwise the connect
        // target if it is present, otherwise null.
        currentGroupPeerAddress = authenticatedByAddress.entries
            .firstOrNull { (_, peerId) -> peerId in currentGroupAllowedPeerIds }
            ?.key
            ?: requestedPeerAddress?.takeIf { requestedTargetPresent }

        val ownerPeerId = peerIdForAddress(group.owner?.deviceAddress)
        // When this device owns the group, the previous owner id is kept. Otherwise the owner's
        // verified id is used, then the connect target's id if the target is in the group, and
        // failing both the previous value.
        currentGroupOwnerPeerId = when {
            group.isGroupOwner -> currentGroupOwnerPeerId
            ownerPeerId != null -> ownerPeerId
            fallbackIntentPeerId == null || !requestedTargetPresent ->
                currentGroupOwnerPeerId
            else -> fallbackIntentPeerId
        }
        if (alreadyHelloVerified && authenticatedMemberIds.isEmpty()) {
            logTransport("group_ownership_retained", "authenticatedLinkAlreadyActive=true")
        }

        val previousFrequencyMhz = operatingFrequencyMhz
        // The policy combines the verified and the reported frequency; the check below logs when
        // an earlier verified value is kept over a different report.
        operatingFrequencyMhz = WifiDirectRecoveryPolicy.retainVerifiedFrequency(
            currentFrequencyMhz = operatingFrequencyMhz,
            reportedFrequencyMhz = group.frequency,
        )
        if (
            previousFrequencyMhz != 0 &&
            operatingFrequencyMhz == previousFrequencyMhz &&
            group.frequency != previousFrequencyMhz
        ) {
            logTransport(
                "group_frequency_retained",
                "verifiedMhz=$previousFrequencyMhz reportedMhz=${group.frequency}",
            )
        }

        // Android may expose the validated P2P group with a membership list but
        // a temporarily unknown frequency. Allow a short bounded wait for the
        // frequency instead of converting this valid attachment state into a
        // fatal setup error.
        if (operatingFrequencyMhz <= 0 && frequencyVerificationAttempts < MAX_FREQUENCY_VERIFICATION_ATTEMPTS) {
            // Example: at most 6 retries 350 ms apart, about 2.1 s, before an unknown frequency is
            // handled further down.
            frequencyVerificationAttempts += 1
            detail = "Waiting for Android to report the P2P operating frequency"
            publishSnapshot()
            groupInfoRetryJob?.cancel()
            groupInfoRetryJob = runScope?.launch {
                delay(FREQUENCY_VERIFICATION_RETRY_MILLIS)
                if (isActiveRun(runId)) requestGroupInfo(runId)
            }
            return
        }
        // The counter resets so that a later reply can wait again.
        frequencyVerificationAttempts = 0
        if (operatingFrequencyMhz <= 0 && linkHub?.linkedPeers()?.isNotEmpty() == true) {
            // A missing frequency report must not tear down a session that
            // already has active links.
            logTransport("group_frequency_unknown_while_linked", "keepingActiveLink=true")
            return
        }

        // Only REJECT_OUT_OF_BAND and UNKNOWN_ALLOW are acted on here; any other outcome goes on
        // to connection info without a report. A rejection tears down with backoff.
        if (WifiDirectRecoveryPolicy.bandDecision(operatingFrequencyMhz) == WifiDirectBandDecision.REJECT_OUT_OF_BAND) {
            val rejectDetail = "Rejected P2P group at $operatingFrequencyMhz MHz; 2.4 GHz is required"
            logTransport("group_frequency_rejected", rejectDetail)
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "P2P_BAND_MISMATCH",
                    detail = rejectDetail,
                    retrying = true,
                ),
            )
            teardownGroupAndRestart(runId, rejectDetail, applyBackoff = true)
            return
        }
        if (WifiDirectRecoveryPolicy.bandDecision(operatingFrequencyMhz) == WifiDirectBandDecision.UNKNOWN_ALLOW) {
            val warningDetail = "Android did not report the group frequency; continuing the requested 2.4 GHz link"
            logTransport("group_frequency_unreported")
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "P2P_FREQUENCY_UNREPORTED",
                    detail = warningDetail,
                    retrying = true,
                ),
            )
        }

        // Connection info decides whether the group is formed and which TCP role this device
        // takes.
        requestConnectionInfo(runId)
    }

    // Clears the acceptance state and halts the whole run with a non-retrying FOREIGN_P2P_GROUP
    // error; haltWithError does nothing if the run has already stopped.
    private fun rejectForeignP2pGroup(reason: String) {
        groupPeerVerificationAttempts = 0
        ownsCurrentGroup = false
        helloVerifiedCurrentGroup = false
        currentGroupAllowedPeerIds = emptySet()
        currentGroupAcceptedAddresses = emptySet()
        logTransport(
            event = "foreign_group_rejected",
            reason = reason
        )
        haltWithError(
            code = "FOREIGN_P2P_GROUP",
            failureDetail = reason
        )
    }

    // At most one confirmation is pending. The confirming query runs only if evidence of a group
    // is still present and no teardown has started.
    private fun scheduleGroupLossConfirmation(runId: Long) {
        if (groupLossConfirmationJob?.isActive == true) return
        groupLossConfirmationJob = runScope?.launch {
            delay(GROUP_LOSS_CONFIRMATION_MILLIS)
            groupLossConfirmationJob = null
            if (isActiveRun(runId) && hasGroupEvidence() && !tearingDown) {
                requestGroupInfo(
                    runId = runId,
                    confirmingGroupLoss = true
                )
            }
        }
    }

    // A formed connection, an accepted group or a nonzero verified frequency each make a missing
    // group a possible loss rather than a group that has not formed yet.
    private fun hasGroupEvidence(): Boolean {
        return groupFormed || ownsCurrentGroup || operatingFrequencyMhz != 0
    }

    // Uses the same single-query and token scheme as requestGroupInfo, for WifiP2pInfo. It runs
    // only while onGroupInfo has the group accepted.
    private fun requestConnectionInfo(
        runId: Long,
        confirmingGroupLoss: Boolean = false
    ) {
        val p2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val callbackSetupGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, callbackSetupGeneration) || !ownsCurrentGroup) return
        if (!connectionInfoGate.request()) {
            pendingConnectionLossConfirmation = pendingConnectionLossConfirmation || confirmingGroupLoss
            return
        }
        connectionInfoRequestSequence = nextSequence(connectionInfoRequestSequence)
        val requestId = connectionInfoRequestSequence
        val callbackToken = WifiDirectRecoveryToken(
            setupGeneration = callbackSetupGeneration,
            groupGeneration = groupStateGeneration,
            requestId = requestId
        )
        activeConnectionInfoRequestId = requestId
        connectionInfoCallbackTimeoutJob?.cancel()
        connectionInfoCallbackTimeoutJob = runScope?.launch {
            delay(P2P_QUERY_CALLBACK_TIMEOUT_MILLIS)
            if (isCurrentConnectionInfoRequest(runId, channel, callbackToken)) {
                val rerun = clearConnectionInfoRequest(requestId)
                val rerunConfirmingGroupLoss = pendingConnectionLossConfirmation
                pendingConnectionLossConfirmation = false
                logTransport("connection_info_callback_timeout")
                if (rerun) {
                    requestConnectionInfo(runId, rerunConfirmingGroupLoss)
                } else {
                    scheduleConnectionInfoQueryRetry(
                        runId = runId,
                        expectedGroupGeneration = callbackToken.groupGeneration,
                        confirmingGroupLoss = confirmingGroupLoss
                    )
                }
            }
        }
        try {
            p2pManager.requestConnectionInfo(channel) { info ->
                postForRun(runId) {
                    if (isCurrentConnectionInfoRequest(runId, channel, callbackToken)) {
                        val rerun = clearConnectionInfoRequest(requestId)
                        val rerunConfirmingGroupLoss = pendingConnectionLossConfirmation
                        pendingConnectionLossConfirmation = false
                        connectionInfoCallbackCount++
                        logTransport("connection_info_callback", "formed=${info?.groupFormed == true}")
                        onConnectionInfo(runId, info, confirmingGroupLoss)
                        if (rerun && isActiveRun(runId) && !tearingDown) {
                            requestConnectionInfo(runId, rerunConfirmingGroupLoss)
                        }
                    } else {
                        logTransport("stale_connection_info_ignored")
                    }
                }
            }
        } catch (failure: SecurityException) {
            clearConnectionInfoRequest(requestId)
            pendingConnectionLossConfirmation = false
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(failure)}")
        } catch (failure: RuntimeException) {
            val rerun = clearConnectionInfoRequest(requestId)
            val rerunConfirmingGroupLoss = pendingConnectionLossConfirmation
            pendingConnectionLossConfirmation = false
            logTransport("connection_info_request_failed", safeMessage(failure))
            if (rerun) {
                requestConnectionInfo(runId, rerunConfirmingGroupLoss)
            } else {
                scheduleConnectionInfoQueryRetry(
                    runId = runId,
                    expectedGroupGeneration = callbackToken.groupGeneration,
                    confirmingGroupLoss = confirmingGroupLoss
                )
            }
        }
    }

    // Turns a formed connection into a TCP link. An unformed report for an existing group is a
    // possible loss and is confirmed like a missing group; one during a connect attempt is queried
    // again. A formed report starts the link hub once.
    private fun onConnectionInfo(
        runId: Long,
        info: WifiP2pInfo?,
        confirmingGroupLoss: Boolean = false
    ) {
        if (!isActiveRun(runId) || !ownsCurrentGroup) return
        if (info == null || !info.groupFormed) {
            if (groupFormed && !tearingDown) {
                logTransport(
                    event = if (confirmingGroupLoss) {
                        "connection_not_formed_confirmed"
                    } else {
                        "connection_not_formed_transient"
                    },
                    reason = "infoNull=${info == null}"
                )
                if (
                    WifiDirectRecoveryPolicy.shouldTearDownAfterLossObservation(
                        groupWasFormed = groupFormed,
                        confirmingObservation = confirmingGroupLoss
                    )
                ) {
                    connectionLossConfirmationJob = null
                    teardownGroupAndRestart(
                        runId = runId,
                        reason = "P2P connection no longer formed",
                        applyBackoff = true
                    )
                } else {
                    scheduleConnectionLossConfirmation(runId)
                }
            } else if (!tearingDown && connectingPeerId != null) {
                scheduleConnectionInfoQueryRetry(
                    runId = runId,
                    expectedGroupGeneration = groupStateGeneration,
                    confirmingGroupLoss = false
                )
            }
            return
        }
        connectionLossConfirmationJob?.cancel()
        connectionLossConfirmationJob = null
        // An out-of-band frequency is checked again through group info, whose handler performs the
        // band rejection.
        if (WifiDirectRecoveryPolicy.bandDecision(operatingFrequencyMhz) ==
            WifiDirectBandDecision.REJECT_OUT_OF_BAND
        ) {
            requestGroupInfo(
                runId = runId,
                confirmingGroupLoss = false
            )
            return
        }
        // A repeated formed report for a group that already has a hub changes nothing.
        if (groupFormed && linkHub != null) return
        // The attempt's timers stop but connectingPeerId stays set. That keeps discovery and new
        // candidates blocked and keeps the peer out of the stale sweep.
        invalidateConnectAttempt(clearPeer = false)
        groupFormed = true
        // WifiP2pInfo.isGroupOwner decides the TCP role: the owner listens, and a client connects
        // to groupOwnerAddress.
        localIsGroupOwner = info.isGroupOwner
        tearingDown = false
        phase = MeshTransportPhase.GROUP_FORMED
        val bandDetail = if (operatingFrequencyMhz > 0) {
            "Verified 2.4 GHz group"
        } else {
            "Wi-Fi Direct group formed; Android did not report frequency"
        }
        detail = if (localIsGroupOwner) "$bandDetail; opening TCP server" else "$bandDetail; connecting to group owner"
        publishSnapshot()
        startTcpLink(runId, info.groupOwnerAddress)
    }

    // Same as scheduleGroupLossConfirmation for connection info; the confirming query runs only
    // while the group is still formed and no teardown has started.
    private fun scheduleConnectionLossConfirmation(runId: Long) {
        if (connectionLossConfirmationJob?.isActive == true) return
        connectionLossConfirmationJob = runScope?.launch {
            delay(GROUP_LOSS_CONFIRMATION_MILLIS)
            connectionLossConfirmationJob = null
            if (isActiveRun(runId) && groupFormed && !tearingDown) {
                requestConnectionInfo(
                    runId = runId,
                    confirmingGroupLoss = true
                )
            }
        }
    }

    // An answer counts as current only when run, radio, channel and the token's setup generation
    // match, and WifiDirectRecoveryPolicy accepts the token against the active setup generation,
    // group generation and group-info request id.
    private fun isCurrentGroupInfoRequest(
        runId: Long,
        channel: WifiP2pManager.Channel,
        callbackToken: WifiDirectRecoveryToken
    ): Boolean {
        return isActiveSetup(
            runId = runId,
            channel = channel,
            setupGeneration = callbackToken.setupGeneration
        ) && WifiDirectRecoveryPolicy.isCurrentCallback(
            callback = callbackToken,
            activeSetupGeneration = setupGeneration,
            activeGroupGeneration = groupStateGeneration,
            activeRequestId = activeGroupInfoRequestId
        )
    }

    // Connection-info version of the check, compared against activeConnectionInfoRequestId.
    private fun isCurrentConnectionInfoRequest(
        runId: Long,
        channel: WifiP2pManager.Channel,
        callbackToken: WifiDirectRecoveryToken
    ): Boolean {
        return isActiveSetup(
            runId = runId,
            channel = channel,
            setupGeneration = callbackToken.setupGeneration
        ) && WifiDirectRecoveryPolicy.isCurrentCallback(
            callback = callbackToken,
            activeSetupGeneration = setupGeneration,
            activeGroupGeneration = groupStateGeneration,
            activeRequestId = activeConnectionInfoRequestId
        )
    }

    // Releases the gate only for the active request; an outdated id returns false and leaves the
    // current query alone.
    private fun clearGroupInfoRequest(requestId: Long): Boolean {
        if (activeGroupInfoRequestId != requestId) return false
        groupInfoCallbackTimeoutJob?.cancel()
        groupInfoCallbackTimeoutJob = null
        activeGroupInfoRequestId = 0L
        return groupInfoGate.complete()
    }

    private fun clearConnectionInfoRequest(requestId: Long): Boolean {
        if (activeConnectionInfoRequestId != requestId) return false
        connectionInfoCallbackTimeoutJob?.cancel()
        connectionInfoCallbackTimeoutJob = null
        activeConnectionInfoRequestId = 0L
        return connectionInfoGate.complete()
    }

    // Voids every outstanding query with its timeout and retry and resets both gates; it runs
    // whenever the setup or group generation advances.
    private fun cancelOutstandingInfoRequests() {
        groupInfoCallbackTimeoutJob?.cancel()
        groupInfoCallbackTimeoutJob = null
        connectionInfoCallbackTimeoutJob?.cancel()
        connectionInfoCallbackTimeoutJob = null
        groupInfoRetryJob?.cancel()
        groupInfoRetryJob = null
        connectionInfoRetryJob?.cancel()
        connectionInfoRetryJob = null
        activeGroupInfoRequestId = 0L
        activeConnectionInfoRequestId = 0L
        groupInfoGate.reset()
        connectionInfoGate.reset()
        pendingGroupLossConfirmation = false
        pendingConnectionLossConfirmation = false
    }

    // A confirming retry becomes a new loss confirmation. A plain retry runs after
    // P2P_QUERY_RETRY_MILLIS only if the group generation is unchanged, so a teardown in between
    // voids it.
    private fun scheduleGroupInfoQueryRetry(
        runId: Long,
        expectedGroupGeneration: Long,
        confirmingGroupLoss: Boolean,
    ) {
        if (confirmingGroupLoss) {
            scheduleGroupLossConfirmation(runId)
            return
        }
        groupInfoRetryJob?.cancel()
        groupInfoRetryJob = runScope?.launch {
            delay(P2P_QUERY_RETRY_MILLIS)
            groupInfoRetryJob = null
            if (
                isActiveRun(runId) &&
                groupStateGeneration == expectedGroupGeneration &&
                !tearingDown
            ) {
                requestGroupInfo(runId)
            }
        }
    }

    // Connection-info version; the retry also requires the group to still be accepted.
    private fun scheduleConnectionInfoQueryRetry(
        runId: Long,
        expectedGroupGeneration: Long,
        confirmingGroupLoss: Boolean,
    ) {
        if (confirmingGroupLoss) {
            scheduleConnectionLossConfirmation(runId)
            return
        }
        connectionInfoRetryJob?.cancel()
        connectionInfoRetryJob = runScope?.launch {
            delay(P2P_QUERY_RETRY_MILLIS)
            connectionInfoRetryJob = null
            if (
                isActiveRun(runId) &&
                groupStateGeneration == expectedGroupGeneration &&
                ownsCurrentGroup
            ) {
                requestConnectionInfo(runId)
            }
        }
    }

    // Advancing either generation cancels outstanding queries, so their callbacks and timeouts
    // cannot act on the new state.
    private fun advanceSetupGeneration() {
        setupGeneration = nextSequence(setupGeneration)
        cancelOutstandingInfoRequests()
    }

    private fun advanceGroupStateGeneration() {
        groupStateGeneration = nextSequence(groupStateGeneration)
        cancelOutstandingInfoRequests()
    }

    // Ends the current attempt's timeout and polling by advancing the attempt generation.
    // clearPeer also drops the connecting claim, which a formed group keeps.
    internal fun invalidateConnectAttempt(clearPeer: Boolean) {
        connectAttemptGeneration = nextSequence(connectAttemptGeneration)
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        connectProgressPollJob?.cancel()
        connectProgressPollJob = null
        waitingForSystemConsent = false
        if (clearPeer) {
            connectingPeerId = null
            connectingPeerAddress = null
        }
    }

    // Replaces any hub with a new TcpLinkHub for this group, configured from config and the
    // accepted allowlist, arms a link timeout, and then starts the hub as server or client.
    private fun startTcpLink(runId: Long, ownerAddress: InetAddress?) {
        // A client without the owner address waits P2P_QUERY_RETRY_MILLIS and queries connection
        // info again. groupFormed is already true while linkHub is null, so the next formed report
        // passes the already-linked check and reaches this method again.
        if (!localIsGroupOwner && ownerAddress == null) {
            detail = "Waiting for P2P group owner address"
            publishSnapshot()
            // The owner address is not known yet; query the connection info again shortly.
            runScope?.launch {
                delay(P2P_QUERY_RETRY_MILLIS)
                if (isActiveRun(runId)) {
                    requestConnectionInfo(runId)
                }
            }
            return
        }
        // The old hub is closed before the sequence advances. The new hubGeneration then
        // identifies only this hub, and WifiDirectTcpLinkListener can tell its callbacks from those of a
        // replaced hub.
        closeLinkHubAndReport("TCP hub replaced")
        linkHubSequence = nextSequence(linkHubSequence)
        val hubGeneration = linkHubSequence
        // The listener is given a lambda that reads createdHub when it is called, so it can refer
        // to the hub that is still being constructed.
        lateinit var createdHub: TcpLinkHub
        createdHub =
            TcpLinkHub(
                localIdentity = LinkHandshakeIdentity(config.localPeerId, config.incidentNamespace),
                securityMaterial = securityMaterial,
                maximumFrameBytes = config.maximumFrameBytes,
                outgoingQueueCapacity = config.outgoingQueueCapacity,
                handshakeTimeoutMillis = config.handshakeTimeoutMillis,
                acknowledgementTimeoutMillis = config.acknowledgementTimeoutMillis,
                heartbeatIntervalMillis = config.heartbeatIntervalMillis,
                heartbeatTimeoutMillis = config.heartbeatTimeoutMillis,
                parentScope = requireNotNull(runScope),
                isPeerAllowed = containsPredicate(currentGroupAllowedPeerIds),
                listener = WifiDirectTcpLinkListener(this, runId, { createdHub }, hubGeneration),
            )
        linkHub = createdHub
        activeLinkHubGeneration = hubGeneration
        groupLinkTimeoutJob?.cancel()
        // Tear the group down if no peer completes the TCP handshake in time.
        groupLinkTimeoutJob = runScope?.launch {
            delay(config.connectTimeoutMillis)
            // The hub must still be the current one, so a timeout belonging to a replaced hub is
            // ignored.
            if (isActiveRun(runId) && linkHub === createdHub && createdHub.linkedPeers().isEmpty()) {
                emitNonCritical(
                    MeshTransportEvent.Error(
                        detail = "P2P group formed but TCP HELLO did not complete",
                        code = "TCP_LINK_TIMEOUT",
                        retrying = true,
                    ),
                )
                teardownGroupAndRestart(runId, "TCP link timeout", applyBackoff = true)
            }
        }
        if (localIsGroupOwner) {
            createdHub.startAsGroupOwner(WifiDirectTransportConfig.TCP_PORT)
        } else {
            // expectedRemotePeerId is the owner's peer id from onGroupInfo and may be null.
            createdHub.startAsClient(
                groupOwnerAddress = requireNotNull(ownerAddress),
                expectedRemotePeerId = currentGroupOwnerPeerId,
                timeoutMillis = config.connectTimeoutMillis,
            )
        }
    }

    // Registers a peer first seen through a TCP HELLO. A new id gets a record at the current group
    // address, or at UNKNOWN_P2P_ADDRESS when none is known, plus a PeerDiscovered event; a known
    // id only has its lastSeen refreshed. A known id without a peers entry is left as it is.
    internal fun learnPeerFromHello(remotePeerId: String) {
        if (knownPeerIds.add(remotePeerId)) {
            val discovered = DiscoveredWifiDirectPeer(
                peerId = remotePeerId,
                deviceAddress = currentGroupPeerAddress ?: UNKNOWN_P2P_ADDRESS,
                protocolVersion = WifiDirectTransportConfig.PROTOCOL_VERSION,
                tcpPort = WifiDirectTransportConfig.TCP_PORT,
                lastSeenMillis = clock(),
            )
            peers[remotePeerId] = PeerRuntime(discovered, discoveryEpoch)
            emitNonCritical(MeshTransportEvent.PeerDiscovered(discovered.publicModel()))
        } else {
            peers[remotePeerId]?.let { runtime ->
                runtime.peer = runtime.peer.copy(lastSeenMillis = clock())
            }
        }
    }

    // Backs a peer off with BackoffPolicy, with jitter keyed by its id. The current failure count
    // is the attempt number and is then incremented, and the peer is not eligible before now plus
    // the delay. Unknown peers are ignored.
    private fun failPeer(
        peerId: String,
        reason: String,
    ) {
        val runtime = peers[peerId] ?: return
        val policy = BackoffPolicy(config.initialBackoffMillis, config.maximumBackoffMillis)
        val delayMillis = policy.jitteredDelayMillis(runtime.failureCount++, peerId)
        runtime.retryNotBeforeMillis = clock() + delayMillis
        detail = "Peer $peerId cooling down after $reason"
    }

    // Abandons the current group or attempt and schedules a restart. Before state is cleared, it
    // records whether a group, an accepted group or links existed; these choose the backoff
    // counter and feed the DNS-SD rearm decision. The framework is asked to remove an accepted
    // group or cancel an in-flight connect, and the restart is scheduled once, from whichever of
    // listener, exception or fallback timer comes first.
    internal fun teardownGroupAndRestart(
        runId: Long,
        reason: String,
        applyBackoff: Boolean,
    ) {
        val localManager = manager
        val localChannel = p2pChannel
        // A teardown already in progress absorbs further requests.
        if (!isActiveRun(runId) || tearingDown) return
        val hub = linkHub
        val linkedPeersBeforeTeardown = hub?.linkedPeers().orEmpty()
        val hadLinks = linkedPeersBeforeTeardown.isNotEmpty()
        val hadGroup = groupFormed
        val removeExistingGroup = ownsCurrentGroup
        // A connect counts as in flight only before a group has formed.
        val handshakeInFlight = !hadGroup && connectingPeerId != null
        val recoveryAfterPeerLoss = hadGroup || removeExistingGroup || hadLinks || groupRecoveryPending
        // groupRecoveryPending stays set after this teardown, so later teardowns keep using the
        // recovery counter.
        if (hadGroup || removeExistingGroup || hadLinks) groupRecoveryPending = true
        val rearmDnsSd = WifiDirectRecoveryPolicy.shouldRearmDnsSd(
            hadGroup = hadGroup,
            ownedGroup = removeExistingGroup,
            hadLinkedPeer = hadLinks,
            recoveryPending = groupRecoveryPending,
            completedRearmAttempts = dnsSdRearmAttempts,
            maximumRearmAttempts = MAX_DNS_SD_REARM_ATTEMPTS,
        )
        // Set before any other state changes, so callbacks and re-entrant calls during the
        // teardown see it.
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
        // Example: with backoff after a peer loss, a recoveryFailureCount of 12 passes attempt 10
        // and becomes 13. Without backoff, discoveryRestartDelayMillis is used.
        val delayMillis = if (applyBackoff) {
            if (recoveryAfterPeerLoss) {
                val attempts = recoveryFailureCount++.coerceAtMost(10)
                policy.jitteredDelayMillis(attempts, config.localPeerId)
            } else {
                val attempts = setupFailureCount++.coerceAtMost(10)
                policy.jitteredDelayMillis(attempts, config.localPeerId)
            }
        } else {
            config.discoveryRestartDelayMillis
        }
        var restartStarted = false

        // Schedules the restart once per teardown, whichever path gets here first.
        fun scheduleRestart() {
            if (restartStarted || !isActiveRun(runId)) return
            restartStarted = true
            teardownRestartJob?.cancel()
            teardownRestartJob = runScope?.launch {
                scheduleRestartAfterDelay(runId, delayMillis, rearmDnsSd, reason)
            }
        }

        val onTeardownFinished =
            actionListener(
                success = { scheduleRestart() },
                failure = { scheduleRestart() },
            )
        try {
            when {
                // When there is no manager or channel, or neither an accepted group nor an
                // in-flight connect, the framework is not asked and the restart is scheduled
                // directly.
                localManager == null || localChannel == null -> scheduleRestart()
                removeExistingGroup -> localManager.removeGroup(localChannel, onTeardownFinished)
                handshakeInFlight -> localManager.cancelConnect(localChannel, onTeardownFinished)
                else -> scheduleRestart()
            }
        } catch (securityError: SecurityException) {
            // A SecurityException halts the run and skips the fallback timer.
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(securityError)}")
            return
        } catch (runtimeError: RuntimeException) {
            scheduleRestart()
        }
        // Fallback in case the framework never answers the teardown request.
        runScope?.launch {
            // The fallback waits the same delay; restartStarted makes it do nothing when a
            // listener has already answered.
            delay(delayMillis)
            scheduleRestart()
        }
    }

    // After link loss, refreshes DNS-SD. It waits DNS_SD_REARM_SETTLE_MILLIS and, while fully
    // disconnected, stops peer discovery, clears service requests and local services, restarts
    // election windows and runs the setup chain from registerLocalService. Each step waits at most
    // DNS_SD_REARM_STEP_TIMEOUT_MILLIS, and a failed step does not stop the sequence.
    internal fun startDisconnectedDnsSdRearm(runId: Long, trigger: String) {
        // Only one rearm runs at a time.
        if (dnsSdRearmJob?.isActive == true || dnsSdRearmInProgress) {
            return
        }
        dnsSdRearmJob = runScope?.launch {
            delay(DNS_SD_REARM_SETTLE_MILLIS)
            if (!isActiveRun(runId)) {
                return@launch
            }
            // A group, connect or link that appeared during the settle delay cancels the rearm.
            if (!isDisconnectedForDnsSdRearm()) {
                logTransport("dns_sd_rearm_skipped", "activeStateChanged=true")
                return@launch
            }
            val currentManager = manager
            val currentChannel = p2pChannel
            if (currentManager == null || currentChannel == null) {
                scheduleSetupRetry(runId, "DNS-SD rearm needs a new Wi-Fi Direct channel")
                return@launch
            }

            // Advancing the setup generation voids pending registration and discovery listeners;
            // the DNS-SD response listeners, bound to the channel, stay active.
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
                // State is checked again after every step; an early return leaves the remaining
                // steps undone, and the finally block clears the rearm flag.
                if (!isDisconnectedForDnsSdRearm()) {
                    return@launch
                }
                val requestsCleared = awaitP2pAction(runId, "clear_service_requests") { listener ->
                    currentManager.clearServiceRequests(currentChannel, listener)
                }
                // The flag is cleared whether or not the clear call succeeded, so the next setup
                // chain registers again.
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
                dnsSdRearmInProgress = false
                dnsSdRearmJob = null
            }
        }
    }

    // Disconnected means no teardown, no formed group, no connect attempt and no linked peer.
    private fun isDisconnectedForDnsSdRearm(): Boolean =
        !tearingDown && !groupFormed && connectingPeerId == null && linkHub?.linkedPeers().orEmpty().isEmpty()

    // Waits up to two seconds for the action's listener; true only when it reported success.
    private suspend fun awaitP2pAction(
        runId: Long,
        step: String,
        action: (WifiP2pManager.ActionListener) -> Unit,
    ): Boolean {
        // withTimeoutOrNull returns null on timeout, which counts as failure. The isActive checks
        // keep a late listener from resuming a continuation that has already been cancelled.
        val completed = withTimeoutOrNull(DNS_SD_REARM_STEP_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                action(object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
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

    // Moves to BACKOFF, reports a retrying P2P_SETUP_FAILED error, and schedules
    // initializeChannelAndAdvertise after a jittered backoff. The retry runs only if the run, the
    // setup generation and the BACKOFF phase are all unchanged.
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
        // Example: with setupFailureCount at 0 the retry uses attempt 0 and the count becomes 1;
        // at a count of 14 the attempt stays 10.
        val retryDelay = policy.jitteredDelayMillis(
            attempt = setupFailureCount++.coerceAtMost(10),
            stableKey = config.localPeerId,
        )
        detail = "$failureDetail; retrying in $retryDelay ms"
        publishSnapshot()
        emitNonCritical(MeshTransportEvent.Error("P2P_SETUP_FAILED", failureDetail, retrying = true))
        // Only one retry is ever pending. Later failures still update the detail, emit the error
        // and raise the failure count, but they reuse the timer that is already waiting while it
        // belongs to the current setup generation.
        if (setupRetryJob?.isActive == true && setupRetryGeneration == expectedGeneration) return
        setupRetryJob?.cancel()
        setupRetryGeneration = expectedGeneration
        setupRetryJob = runScope?.launch {
            delay(retryDelay)
            // A phase other than BACKOFF when the delay ends skips the retry.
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

    // Every PEER_SWEEP_INTERVAL_MILLIS, removes peers not seen within peerStaleAfterMillis, except
    // the one being connected and linked ones, and emits PeerLost for each. Example: with a 60 000
    // ms limit at now = 100 000, a peer last seen at 30 000 is removed.
    private fun startPeerSweep(runId: Long) {
        peerSweepJob?.cancel()
        peerSweepJob = runScope?.launch {
            while (isActive && isActiveRun(runId)) {
                delay(PEER_SWEEP_INTERVAL_MILLIS)
                val cutoff = clock() - config.peerStaleAfterMillis
                val connectedPeers = linkHub?.linkedPeers().orEmpty()
                val stale = peers
                    .filter { (peerId, runtime) ->
                        runtime.peer.lastSeenMillis < cutoff &&
                            peerId != connectingPeerId &&
                            peerId !in connectedPeers
                    }
                    .keys
                stale.forEach { peerId ->
                    peers.remove(peerId)
                    // Removing the id from knownPeerIds lets a later HELLO or TXT record announce
                    // the peer again.
                    knownPeerIds.remove(peerId)
                    emitNonCritical(MeshTransportEvent.PeerLost(peerId))
                }
                if (stale.isNotEmpty()) publishSnapshot()
            }
        }
    }

    // Starts a new discovery epoch. Service evidence and rejected-address markers are dropped, and
    // every peer's election window restarts now, so connect eligibility is computed again from
    // this moment.
    private fun restartPeerElectionWindows() {
        val now = clock().coerceAtLeast(0L)
        discoveryEpoch = nextSequence(discoveryEpoch)
        serviceEvidenceByAddress.clear()
        discoveryAuthRejectedAddresses.clear()
        peers.values.forEach { it.electionWindow.restart(now) }
    }

    // Window passed to the rotation policy: the larger of MIN_ADDRESS_ROTATION_FRESHNESS_MILLIS
    // and twice the health-check interval, capped at peerStaleAfterMillis. Example: a 10 000 ms
    // check gives 20 000, a 5 000 ms check gives the 15 000 floor, and a stale limit of 12 000
    // caps either at 12 000.
    private fun addressRotationFreshnessMillis(): Long {
        // Twice the health check interval, saturating instead of overflowing.
        val healthBasedWindow = if (config.discoveryHealthCheckMillis > Long.MAX_VALUE / 2L) {
            Long.MAX_VALUE
        } else {
            config.discoveryHealthCheckMillis * 2L
        }
        return min(
            config.peerStaleAfterMillis,
            max(MIN_ADDRESS_ROTATION_FRESHNESS_MILLIS, healthBasedWindow),
        )
    }

    // Registers one receiver for P2P state, connection and discovery broadcasts. Each broadcast is
    // handled through postForRun with the id of the run that registered it, so broadcasts for any
    // other run do nothing.
    private fun registerReceiver(runId: Long) {
        if (receiverRegistered) return
        val created = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent ?: return
                postForRun(runId) {
                    when (intent.action) {
                        WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                            // A missing state extra is read as disabled.
                            val state = intent.getIntExtra(
                                WifiP2pManager.EXTRA_WIFI_STATE,
                                WifiP2pManager.WIFI_P2P_STATE_DISABLED,
                            )
                            // On enable, setup resumes at the first missing stage: a new channel,
                            // the local service, the service request, or just discovery. After a
                            // disabled period, the setup generation advances and registration
                            // restarts from the local service.
                            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                                val wasRadioDisabled = !p2pRadioEnabled
                                p2pRadioEnabled = true
                                if (wasRadioDisabled) advanceSetupGeneration()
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
                                // Any other state drops all radio-dependent state and stays in
                                // BACKOFF without scheduling a retry; the enabled branch above
                                // resumes setup. The channel object itself is kept.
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
                                phase = MeshTransportPhase.BACKOFF
                                detail = "Wi-Fi Direct is disabled"
                                publishSnapshot()
                            }
                        }

                        // Any connection change triggers a group-info query; the gate coalesces
                        // bursts of them.
                        WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> requestGroupInfo(runId)

                        WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION -> {
                            // A missing discovery extra is read as stopped.
                            val state = intent.getIntExtra(
                                WifiP2pManager.EXTRA_DISCOVERY_STATE,
                                WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED,
                            )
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
                                // Discovery restarts after 500 ms if the transport is still idle;
                                // a newer stop event replaces the pending restart.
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
        // Android 13 and later require an export flag when registering at runtime; this receiver
        // is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(created, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(created, filter)
        }
        receiver = created
        receiverRegistered = true
    }

    // The receiver is unregistered at most once; runCatching absorbs a framework exception.
    private fun unregisterReceiver() {
        val oldReceiver = receiver
        receiver = null
        if (receiverRegistered && oldReceiver != null) {
            receiverRegistered = false
            runCatching { appContext.unregisterReceiver(oldReceiver) }
        }
    }

    // Stops the run and returns its job for the caller to cancel and join, or null when already
    // stopped. running and activeRunId are cleared first so that every queued callback of the run
    // is ignored. Registrations, an accepted group or an in-flight connect are removed with no-op
    // listeners before the channel closes; then all state resets and the security material closes.
    internal fun stopOnMain(): Job? {
        checkMainThread()
        // When already stopped, this only makes sure the security material is closed. After
        // haltWithError the phase is ERROR, so stop still runs the full cleanup and ends in
        // STOPPED.
        if (!running && phase == MeshTransportPhase.STOPPED) {
            closeSecurityMaterial()
            return null
        }
        val oldJob = runJob
        running = false
        activeRunId = 0L
        cancelScheduledJobs()
        // running is already false, so emitLifecycleMetadata returns early for the LinkClosed
        // events this produces.
        closeLinkHubAndReport("Wi-Fi Direct transport stopped")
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
                if (ownsCurrentGroup) {
                    p2pManager.removeGroup(oldChannel, noOpAction)
                } else if (connectingPeerId != null) {
                    p2pManager.cancelConnect(oldChannel, noOpAction)
                }
            }
        }
        unregisterReceiver()
        p2pChannel = null
        runCatching { oldChannel?.close() }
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
        // Cancelling the scope cancels runJob, which the caller then joins.
        runScope?.cancel()
        runScope = null
        runJob = null
        lifecycleDeliveryTail = null
        return oldJob
    }

    // Ends the run in ERROR with a non-retrying error event. DNS-SD registrations are removed,
    // every job is cancelled, the hub and security material close, and the receiver and channel
    // are released. It acts only while running, so a second halt does nothing. No group is removed
    // and no connect is cancelled here.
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
        // running is still true at this point, so LinkClosed events for open links are emitted.
        closeLinkHubAndReport(failureDetail)
        closeSecurityMaterial()
        unregisterReceiver()
        p2pChannel = null
        runCatching { oldChannel?.close() }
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

    // Detaches the hub before reporting, so callbacks posted for it through postForHub are
    // dropped. It then emits LinkClosed for every logical link the ledger held for that hub
    // generation, or for all links when no generation is recorded, and closes the hub last.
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
        oldHub?.close()
    }

    // Cancels connect, link and loss-confirmation timers and outstanding queries, but leaves
    // setup, discovery and sweep jobs running; teardowns and channel or radio loss use it.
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

    // Cancels every job the run tracks and resets the query bookkeeping; used when the run ends.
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
        activeGroupInfoRequestId = 0L
        activeConnectionInfoRequestId = 0L
        groupInfoGate.reset()
        connectionInfoGate.reset()
        pendingGroupLossConfirmation = false
        pendingConnectionLossConfirmation = false
    }

    // Link lifecycle events go to the ordered lifecycle queue. Any other critical event that does
    // not fit in the channel tears the group down with backoff, so that it is not lost without
    // notice.
    internal fun emitCritical(event: MeshTransportEvent) {
        if (event is MeshTransportEvent.LinkOpened || event is MeshTransportEvent.LinkClosed) {
            emitLifecycleMetadata(event)
            return
        }
        // handlingEventOverflow keeps events raised during that teardown from starting another
        // one.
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
        // Fast path: with nothing queued, an event that fits is sent at once.
        if (predecessor == null && eventChannel.trySend(event).isSuccess) {
            return
        }
        lateinit var delivery: Job
        delivery =
            scope.launch(start = CoroutineStart.LAZY) {
                predecessor?.join()
                // An event from an earlier run is dropped when its turn comes.
                if (activeRunId == runId) {
                    eventChannel.send(event)
                }
                // Only the last queued delivery clears the tail, which turns the fast path back
                // on.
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

    // May be called off the main thread. The atomic flag lets one call through, and the posted
    // block re-arms the flag and tears down only if expectedHub is still the current hub.
    internal fun signalEventOverflow(runId: Long, expectedHub: TcpLinkHub) {
        if (!eventOverflowSignaled.compareAndSet(false, true)) {
            return
        }
        postForRun(runId) {
            eventOverflowSignaled.set(false)
            if (linkHub === expectedHub) {
                teardownGroupAndRestart(
                    runId,
                    "Runtime event queue saturated; link closed to prevent silent frame loss",
                    true,
                )
            }
        }
    }

    // Best effort: the trySend result is ignored, so the event is lost when the channel is full or
    // closed.
    internal fun emitNonCritical(event: MeshTransportEvent) {
        eventChannel.trySend(event)
    }

    // Mutable per-peer state: latest verified record, discovery epoch of its address, election
    // window started at its first sighting, failure count, and the time before which it is not
    // retried.
    internal data class PeerRuntime(
        var peer: DiscoveredWifiDirectPeer,
        var addressObservationEpoch: Long,
        val electionWindow: PeerElectionWindow
        = PeerElectionWindow(peer.lastSeenMillis),
        var failureCount: Int = 0,
        var retryNotBeforeMillis: Long = 0,
    )

    internal fun publishSnapshot() {
        val linkedPeers = linkHub?.linkedPeers().orEmpty()
        // Peers are sorted by id, so the order does not depend on discovery order. updatedAtMillis
        // takes the clock at every call, so a later snapshot that otherwise repeats still differs
        // from the current value.
        mutableSnapshot.value = MeshTransportSnapshot(
            phase = phase,
            detail = detail,
            running = running,
            localPeerId = config.localPeerId,
            localIsGroupOwner = localIsGroupOwner,
            connectingPeerId = connectingPeerId,
            discoveredPeers = peers.values
                .map { it.peer.publicModel() }
                .sortedBy { it.peerId },
            linkedPeerIds = linkedPeers,
            operatingFrequencyMhz = operatingFrequencyMhz,
            diagnostics = MeshTransportDiagnostics(
                advertisementReady = localServiceRegistered,
                serviceRequestReady = serviceRequestRegistered,
                discoveryRunning = discoveryStarting ||
                                         phase == MeshTransportPhase.DISCOVERING,
                dnsServiceCallbacks = dnsServiceCallbackCount,
                dnsTxtCallbacks = dnsTxtCallbackCount,
                connectAttempts = connectAttemptCount,
                groupCallbacks = groupCallbackCount,
                connectionInfoCallbacks = connectionInfoCallbackCount,
                waitingForSystemConsent = waitingForSystemConsent,
                lastEvent = lastDiagnosticEvent,
            ),
            updatedAtMillis = clock(),
        )
    }

    // Runs block on the main thread only if the given run is still the active one. From the main
    // thread, Main.immediate runs it inline; from another thread it is dispatched. With no run
    // scope the block is dropped.
    private fun postForRun(runId: Long, block: () -> Unit) {
        runScope?.launch(Dispatchers.Main.immediate) {
            if (isActiveRun(runId)) block()
        }
    }

    // Adds a hub identity check, so callbacks from a replaced hub are dropped.
    internal fun postForHub(runId: Long, hub: TcpLinkHub, block: () -> Unit) {
        postForRun(runId) { if (linkHub === hub) block() }
    }

    // Case-insensitive lookup of the peer advertised from an address; the first match wins, and a
    // null or blank address gives null.
    private fun peerIdForAddress(address: String?): String? =
        address?.takeIf { it.isNotBlank() }?.let { peerAddress ->
            peers.values.firstOrNull {
                it.peer.deviceAddress.equals(peerAddress, ignoreCase = true)
            }?.peer?.peerId
        }

    // Run id 0 never matches, so cleared ids and unset captures always fail.
    internal fun isActiveRun(runId: Long): Boolean =
        running && runId != 0L && runId == activeRunId && runJob?.isActive == true

    // Compares the channel by identity and requires the radio to be enabled.
    private fun isActiveChannel(runId: Long, channel: WifiP2pManager.Channel?): Boolean =
        isActiveRun(runId) && p2pRadioEnabled && p2pChannel === channel

    /**
     * Checks that a callback still belongs to the current run, channel and setup
     * generation.
     */
    internal fun isActiveSetup(
        runId: Long,
        channel: WifiP2pManager.Channel?,
        setupGeneration: Long,
    ): Boolean = isActiveChannel(runId, channel) && this.setupGeneration == setupGeneration

    // A connect callback is current only for the exact peer and attempt generation, on an
    // unchanged setup, while no teardown is running.
    private fun isActiveConnectAttempt(
        runId: Long,
        channel: WifiP2pManager.Channel?,
        setupGeneration: Long,
        peerId: String,
        connectAttemptGeneration: Long,
    ): Boolean = isActiveSetup(runId, channel, setupGeneration) &&
            !tearingDown &&
            connectingPeerId == peerId &&
            this.connectAttemptGeneration == connectAttemptGeneration

    // Wraps from Long.MAX_VALUE to 1 and never yields 0, so 0 can mean none for the generations
    // and request ids produced here.
    private fun nextSequence(current: Long): Long =
        if (current == Long.MAX_VALUE) 1L else current + 1L

    // Positive ids from any thread. After Long.MAX_VALUE, getAndIncrement returns Long.MIN_VALUE,
    // which is not positive; compareAndSet then resets the counter to 1, and the next loop pass
    // returns 1.
    internal fun nextRequestId(): Long {
        while (true) {
            val current = requestIds.getAndIncrement()
            if (current > 0L) return current
            requestIds.compareAndSet(current + 1L, 1L)
        }
    }

    // Adapts two lambdas to WifiP2pManager.ActionListener.
    private fun actionListener(
        success: () -> Unit,
        failure: (Int) -> Unit,
    ): WifiP2pManager.ActionListener = object : WifiP2pManager.ActionListener {
        override fun onSuccess() {
            success()
        }

        override fun onFailure(reason: Int) {
            failure(reason)
        }
    }

    // Unknown codes keep their number in the label.
    internal fun reasonLabel(reason: Int): String = when (reason) {
        WifiP2pManager.BUSY -> "busy"
        WifiP2pManager.ERROR -> "framework error"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "no service requests"
        WifiP2pManager.P2P_UNSUPPORTED -> "unsupported"
        else -> "reason $reason"
    }

    /**
     * Reads the system location toggle; if it cannot be read, it is passed on as unknown.
     */
    private fun locationServicesFailure(): WifiDirectStartupFailure? {
        // isLocationEnabled is read only through a non-null LocationManager; a thrown
        // RuntimeException also yields null.
        val locationEnabled = try {
            appContext.getSystemService(LocationManager::class.java)?.isLocationEnabled
        } catch (e: RuntimeException) {
            null
        }
        return WifiDirectStartupPolicy.locationServicesFailure(
            sdkInt = Build.VERSION.SDK_INT,
            locationEnabled = locationEnabled,
        )
    }

    // Closes the material at most once per instance; afterwards start reports TRANSPORT_CLOSED.
    private fun closeSecurityMaterial() {
        if (securityMaterialClosed) return
        securityMaterialClosed = true
        securityMaterial.close()
    }

    // Falls back to the exception's class name when there is no message.
    private fun safeMessage(throwable: Throwable): String =
        throwable.message ?: throwable.javaClass.simpleName

    // Logs one line of current state plus the event, optional peer and reason, records the event
    // name for the next snapshot, and forwards the line to the logger; an exception from the
    // logger is ignored.
    internal fun logTransport(
        event: String,
        reason: String? = null,
        peerId: String? = null,
    ) {
        val linked = linkHub?.linkedPeers()?.size ?: 0
        lastDiagnosticEvent = event
        val line = buildString {
            append("event=").append(event)
            append(" run=").append(activeRunId)
            append(" phase=").append(phase)
            append(" groupFormed=").append(groupFormed)
            append(" owner=").append(localIsGroupOwner)
            append(" connecting=").append(connectingPeerId ?: "-")
            append(" linked=").append(linked)
            append(" frequencyMhz=").append(operatingFrequencyMhz)
            append(" rearming=").append(dnsSdRearmInProgress)
            if (peerId != null) append(" peer=").append(logSafe(peerId))
            if (reason != null) append(" detail=").append(logSafe(reason))
        }
        Log.i("FloodMeshP2P", line)
        runCatching { diagnosticSink(line) }
    }

    // Collapses runs of whitespace to one space and truncates to MAX_LOG_FIELD_CHARS; for example
    // "a\n\tb" becomes "a b".
    private fun logSafe(value: String): String = value
        .replace(Regex("\\s+"), " ")
        .take(MAX_LOG_FIELD_CHARS)

    // Guards the entry points that change state.
    private fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Wi-Fi Direct state must run on main")
        }
    }

    companion object {
        /**
         * Permissions the manifest must declare; the runtime permission comes from
         * requiredRuntimePermission.
         */
        @JvmStatic
        fun requiredManifestPermissions(): Array<String> = arrayOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE"
        )

        /**
         * WifiDirectCapabilityPolicy resolves it for the SDK level; startOnMain checks it.
         */
        @JvmStatic
        fun requiredRuntimePermission(): String = WifiDirectCapabilityPolicy
            .requiredRuntimePermission(Build.VERSION.SDK_INT)
            .androidPermission

        /**
         * Device address given to peers learned from HELLO when no group address is known.
         */
        private const val UNKNOWN_P2P_ADDRESS = "02:00:00:00:00:00"
        /**
         * How long a group-info or connection-info callback is awaited before the query is
         * abandoned.
         */
        private const val P2P_QUERY_CALLBACK_TIMEOUT_MILLIS = 2_500L
        /**
         * Delay before a query is retried; also used while waiting for the owner address.
         */
        private const val P2P_QUERY_RETRY_MILLIS = 500L
        /**
         * Characters kept per log field by logSafe.
         */
        private const val MAX_LOG_FIELD_CHARS = 240

        /**
         * Interval between stale-peer sweeps.
         */
        private const val PEER_SWEEP_INTERVAL_MILLIS = 30_000L

        /**
         * Spacing of group-info retries while the frequency is unknown.
         */
        private const val FREQUENCY_VERIFICATION_RETRY_MILLIS = 350L

        /**
         * Together with the 350 ms spacing, bounds the frequency wait at about 2.1 s.
         */
        private const val MAX_FREQUENCY_VERIFICATION_ATTEMPTS = 6

        /**
         * Spacing of group-info retries while no authenticated member is visible.
         */
        private const val GROUP_PEER_VERIFICATION_RETRY_MILLIS = 500L

        /**
         * Together with the 500 ms spacing, bounds member verification at about 4 s.
         */
        private const val MAX_GROUP_PEER_VERIFICATION_ATTEMPTS = 8

        /**
         * Interval of group-info polling during a connect attempt.
         */
        private const val CONNECT_PROGRESS_POLL_MILLIS = 750L

        /**
         * Delay before a confirming query after a group or connection seemed lost.
         */
        private const val GROUP_LOSS_CONFIRMATION_MILLIS = 1_500L

        /**
         * Pause before a DNS-SD rearm checks the state and starts.
         */
        private const val DNS_SD_REARM_SETTLE_MILLIS = 750L

        /**
         * Limit for each framework step of a DNS-SD rearm.
         */
        private const val DNS_SD_REARM_STEP_TIMEOUT_MILLIS = 2_000L

        /**
         * Limit passed to WifiDirectRecoveryPolicy.shouldRearmDnsSd together with
         * dnsSdRearmAttempts.
         */
        private const val MAX_DNS_SD_REARM_ATTEMPTS = 3

        /**
         * Delay before each fail-open recheck of the initial group query.
         */
        private const val INITIAL_GROUP_FAIL_OPEN_RECHECK_MILLIS = 3_000L

        /**
         * Number of fail-open rechecks allowed before the initial group query is given up.
         */
        private const val MAX_INITIAL_GROUP_FAIL_OPEN_RECHECKS = 2

        /**
         * Lower bound of the address-rotation freshness window.
         */
        private const val MIN_ADDRESS_ROTATION_FRESHNESS_MILLIS = 15_000L

        private const val LOG_TAG = "FloodMeshP2P"

        /**
         * Listener for cleanup calls whose outcome is not used.
         */
        private val noOpAction = object : WifiP2pManager.ActionListener {
            override fun onSuccess() = Unit
            override fun onFailure(reason: Int) = Unit
        }
    }

}
