/*
 * Runs a mesh transport over Wi-Fi Aware, from device checks through discovery to authenticated
 * TCP links that carry frames. After attaching, it publishes and subscribes with a signed
 * discovery record. The elected side sends CONNECT_REQUEST over its subscribe session. The other
 * side answers CONNECT_READY through one shared responder network request, and the initiator then
 * requests a data path pinned to 2437 MHz and dials the peer's TcpLinkHub. All state is changed on
 * the main looper. Every callback captures a run id and a stack generation, so callbacks from an
 * older run or stack are ignored. Recoverable failures tear the stack down and retry, while fatal
 * ones stop the instance for good.
 */
package org.alvora.app.core.transport.aware

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiAvailableChannel
import android.net.wifi.WifiManager
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.Characteristics
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareDataPathSecurityConfig
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.OsConstants

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportPeer
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.TransportSendStatus
import org.alvora.app.core.transport.TransportStartResult
import org.alvora.app.core.transport.wifidirect.TcpLinkHub

/**
 * Wi-Fi Aware mesh transport.
 *
 * Data paths must use the 2437 MHz channel. Android may still grant another realized
 * channel, so every network callback verifies the reported channels before a link may
 * use that network.
 *
 * One [TcpLinkHub] receives authenticated links across Wi-Fi Aware data paths. All
 * mutable state runs on the main looper. Initiation to each peer is key-elected so both
 * devices normally have exactly one initiator. Lifecycle commands are serialized by
 * [lifecycleMutex].
 */
public class AwareMeshTransport(
    context: Context,
    internal val config: AwareTransportConfig,
    private val securityMaterial: TransportSecurityMaterial,
    internal val clock: () -> Long = { System.currentTimeMillis() },
) : MeshTransport {
    // The application context is used for receiver registration and system services so that they
    // are not tied to the caller's component.
    private val appContext = requireNotNull(context.applicationContext) {
        "An application Context is required"
    }
    // Any of these lookups may return null. startOnMain rejects start when the Aware or
    // connectivity manager is missing, while a missing WifiManager only makes the channel check
    // report "unknown".
    private val awareManager = appContext.getSystemService(WifiAwareManager::class.java)
    private val wifiManager = appContext.getSystemService(WifiManager::class.java)
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
    // Attach, discovery, network and receiver callbacks are all delivered through this handler,
    // which is what lets checkMainThread hold inside them.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Serializes start, send and stop, so a send cannot interleave with a half-finished start or
    // stop.
    private val lifecycleMutex = Mutex()
    // Request id source. It starts at 1, and nextRequestId skips any non-positive value after the
    // counter wraps.
    private val requestIds = AtomicLong(1L)
    // Bounded queue that is only written with trySend, so emitters never suspend. When it is full,
    // emitMetadata and handleFrame reset links rather than silently dropping link or frame events.
    private val eventChannel = Channel<MeshTransportEvent>(config.eventQueueCapacity)
    private val mutableSnapshot = MutableStateFlow(MeshTransportSnapshot())
    private val secureRandom = SecureRandom()
    // Duplicate filter for control records, holding at most MAXIMUM_REPLAY_ENTRIES entries and
    // built with the peer staleness window. It is cleared on every stack teardown.
    private val replayWindow = AwareControlReplayWindow(
        MAXIMUM_REPLAY_ENTRIES,
        config.peerStaleAfterMillis,
    )
    override val snapshot: StateFlow<MeshTransportSnapshot> = mutableSnapshot.asStateFlow()
    override val events: Flow<MeshTransportEvent> = eventChannel.receiveAsFlow()

    // Scope for the maintenance loop, retry timer and lease timeouts. Its SupervisorJob is kept in
    // runJob, so cancelling runJob cancels all of them.
    private var runScope: CoroutineScope? = null
    private var runJob: Job? = null
    private var retryJob: Job? = null
    private var maintenanceJob: Job? = null
    // True only between a successful start and stop or halt. isActiveRun requires it, so clearing
    // it makes every captured callback inert.
    internal var running = false
    // Once set, by stop, a rejected start or a halt, this instance can never run again, because
    // the security material has been closed.
    private var permanentlyStopped = false
    // Counter from which each start takes a fresh run id. nextSequence wraps it to 1, never to 0.
    private var runSequence: Long = 0L
    // Run id of the current start. Callbacks compare their captured id against it through
    // isActiveRun.
    private var activeRunId: Long = 0L
    // Bumped on every teardown that should invalidate callbacks, so anything captured with an
    // older generation fails isActiveStack.
    private var stackGeneration: Long = 0L
    private var receiver: BroadcastReceiver? = null
    private var receiverRegistered = false
    // Prevents a second attach while one is pending. It is reset when the attach completes or
    // fails, and on teardown.
    internal var attachInFlight = false
    internal var awareSession: WifiAwareSession? = null
    // The single TCP hub shared by every peer in the current stack. It is replaced only after
    // teardown.
    internal var linkHub: TcpLinkHub? = null
    // Zero until the hub reports its bound port through onListening. The responder request is not
    // made before a port in 1..65535 is known.
    private var listeningPort = 0
    internal var publishSession: PublishDiscoverySession? = null
    internal var subscribeSession: SubscribeDiscoverySession? = null
    // The one responder network request, shared by all peers that sent a connect request. Its
    // identity is how isCurrentResponder rejects stale callbacks.
    internal var responderCallback: ConnectivityManager.NetworkCallback? = null
    // Responder networks whose reported channels passed validation. Entries are removed on onLost
    // and all are dropped on teardown.
    internal val responderNetworks = LinkedHashSet<Network>()
    // Peers learned from the subscribe session's discovery, keyed by peer id. Entries are pruned
    // by service loss, staleness or teardown.
    internal val peers = mutableMapOf<String, PeerRuntime>()
    // Outstanding data-path requests made by this device as initiator, at most one per peer. A
    // lease stays after the link opens and is removed only by release or teardown.
    private val initiatorLeases = mutableMapOf<String, InitiatorLease>()
    // Peers that sent this device a valid connect request and are waiting for CONNECT_READY and a
    // link. Each entry expires at its deadline in the maintenance loop.
    internal val pendingResponderPeers = mutableMapOf<String, PendingResponder>()
    // In-flight control sends keyed by Aware message id, so the send-failure callback can find
    // which peer and nonce it concerned.
    internal val pendingControls = mutableMapOf<Int, PendingControl>()
    // Peer id to current authenticated link id. Sending and frame delivery require an entry here.
    internal val currentLinkIds = mutableMapOf<String, Long>()

    internal var phase = MeshTransportPhase.STOPPED
    internal var detail = "Not started"
    // Random 32-hex-character identity of this device's current discovery stack. It is regenerated
    // on each start and restart so that peers can tell that the stack changed.
    private var instanceId = ""
    // Aware message ids cycle from 1 to Int.MAX_VALUE and then back to 1.
    private var nextControlMessageId = 1
    private var operatingFrequencyMhz: Int = 0
    // Zero until an attach succeeds. sendControl refuses to send any record while this is zero.
    private var maximumAwarePayloadBytes: Int = 0
    // Effective link cap, set to the smaller of the configured and device data-path limits after
    // attach. It is reset to 1 on teardown.
    private var maximumLinkBudget = 1
    // Derived from the security material at start and cleared on stop. A null value at attach time
    // halts the transport.
    private var dataPathPassphrase: String? = null
    private var dataPathSecurityConfig: WifiAwareDataPathSecurityConfig? = null

    init {
        // The transport and its security material must share one incident namespace, because
        // discovery records, match filters and link handshakes all carry it.
        require(config.incidentNamespace == securityMaterial.incidentNamespace) {
            "Aware transport and security material belong to different incidents"
        }
    }

    // Takes the lifecycle lock first and only then moves to the main thread, because all of the
    // state startOnMain touches is main-thread-only.
    override suspend fun start(): TransportStartResult = lifecycleMutex.withLock {
        withContext(Dispatchers.Main.immediate) { startOnMain() }
    }

    override suspend fun send(peerId: String, frame: ByteArray): TransportEnqueueResult {
        // The peer id is trimmed, so " A " and "A" address the same link. Size checks run before
        // taking the lock so that bad input is rejected without waiting.
        val target = peerId.trim()
        if (target.isEmpty()) {
            return TransportEnqueueResult.Rejected("peerId is required")
        }
        if (frame.isEmpty() || frame.size > config.maximumFrameBytes) {
            return TransportEnqueueResult.Rejected("Frame size is out of range")
        }
        // The frame is copied before queuing, so the caller changing its array afterwards cannot
        // alter what the hub sends.
        val frameCopy = frame.copyOf()
        return lifecycleMutex.withLock {
            withContext(Dispatchers.Main.immediate) {
                // Only peers with an authenticated link in currentLinkIds can be sent to.
                // Discovered but unlinked peers are rejected.
                if (!running || currentLinkIds.containsKey(target).not()) {
                    TransportEnqueueResult.Rejected("No authenticated Wi-Fi Aware link to $target")
                } else {
                    val requestId = nextRequestId()
                    // A missing hub counts as "not queued". The QUEUED event uses emitMetadata, so
                    // a full event queue resets links instead of losing send status.
                    val queued = linkHub?.sendTo(target, requestId, frameCopy) ?: false
                    if (queued) {
                        emitMetadata(MeshTransportEvent.SendStatusChanged(
                            requestId = requestId,
                            peerId = target,
                            status = TransportSendStatus.QUEUED,
                            detail = "Queued for an authenticated Wi-Fi Aware link",
                        ))
                        TransportEnqueueResult.Queued(requestId)
                    } else {
                        TransportEnqueueResult.Rejected("Wi-Fi Aware link is not ready to $target")
                    }
                }
            }
        }
    }

    override suspend fun stop() {
        lifecycleMutex.withLock {
            // Teardown runs on main under the lock. The run job is then cancelled and joined
            // outside the main context, still under the lock, so start cannot interleave before
            // the coroutines finish.
            val job = withContext(Dispatchers.Main.immediate) { stopOnMain() }
            job?.cancelAndJoin()
        }
    }

    internal fun startOnMain(): TransportStartResult {
        // Checks run from cheapest to most device-specific. Every failure goes through
        // rejectStart, which closes the security material and blocks any later start.
        checkMainThread()
        if (running) {
            return TransportStartResult.AlreadyRunning
        }
        if (permanentlyStopped) {
            return rejectStart(
                code = "TRANSPORT_CLOSED",
                reason = "This transport instance has been stopped",
            )
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return rejectStart(
                code = "AWARE_API_UNSUPPORTED",
                reason = "Wi-Fi Aware requires Android 13 or newer",
            )
        }
        if (
            !appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE) ||
            awareManager == null
        ) {
            return rejectStart(
                code = "AWARE_UNSUPPORTED",
                reason = "Wi-Fi Aware is not supported on this device",
            )
        }
        if (connectivityManager == null) {
            return rejectStart(
                code = "CONNECTIVITY_UNAVAILABLE",
                reason = "Android ConnectivityManager is unavailable",
            )
        }
        if (
            appContext.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return rejectStart(
                code = "PERMISSION_DENIED",
                reason = "Missing runtime permission ${Manifest.permission.NEARBY_WIFI_DEVICES}",
            )
        }
        // A device that cannot force a data-path channel is rejected, because every network
        // specifier here requires 2437 MHz. A thrown exception counts as unsupported.
        if (runCatching { awareManager?.isSetChannelOnDataPathSupported == true }.getOrDefault(false).not()) {
            return rejectStart(
                code = "AWARE_CHANNEL_UNSUPPORTED",
                reason = "This device cannot require the 2437 MHz Wi-Fi Aware data-path channel",
            )
        }

        // Fresh run and stack ids are taken before anything is registered, so callbacks from an
        // earlier run of this instance compare unequal.
        instanceId = newInstanceId()
        activeRunId = runSequence.nextSequence().also { runSequence = it }
        stackGeneration = stackGeneration.nextSequence()
        // The SupervisorJob keeps one failing child from cancelling the rest, and Main.immediate
        // keeps all launched work on the main thread.
        runScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).also {
            runJob = it.coroutineContext[Job]
        }
        // running is set before the receiver is registered, because haltRunningTransport returns
        // early unless it is true.
        running = true
        phase = MeshTransportPhase.STARTING
        detail = "Starting strict 2.4 GHz Wi-Fi Aware"
        // The passphrase is derived once per run. prepareAttachedSession turns it into the
        // NCS-SK-128 data-path security config after each attach.
        dataPathPassphrase = securityMaterial.deriveAwareDataPathPassphrase()
        try {
            registerAvailabilityReceiver(activeRunId)
        } catch (failure: RuntimeException) {
            val reason = "Unable to monitor Wi-Fi Aware availability: ${failure.safeMessage()}"
            haltRunningTransport("AWARE_RECEIVER_FAILED", reason)
            return TransportStartResult.Rejected("AWARE_RECEIVER_FAILED", reason)
        }
        // Periodic work for this run only. The loop exits once activeRunId changes or running is
        // cleared.
        maintenanceJob = runScope?.launch {
            maintenanceLoop(activeRunId)
        }
        // This drives the first attach, or puts the transport into backoff, and returns Started
        // either way. Later progress is reported through the snapshot and events.
        evaluateAvailability(activeRunId)
        publishSnapshot()
        return TransportStartResult.Started
    }

    // Used only for failures before the transport is running. It marks the instance permanently
    // stopped and closes the security material, so a rejected instance cannot be restarted.
    private fun rejectStart(code: String, reason: String): TransportStartResult.Rejected {
        permanentlyStopped = true
        running = false
        phase = MeshTransportPhase.ERROR
        detail = reason
        securityMaterial.close()
        publishSnapshot()
        emitNonCritical(MeshTransportEvent.Error(
            code = code,
            detail = reason,
            retrying = false,
        ))
        return TransportStartResult.Rejected(code = code, detail = reason)
    }

    // Idempotent. A second call only hands back any run job not yet taken. running is cleared
    // before teardown, so teardown emits no PeerLost events, and emitLinkClosures=false skips
    // LinkClosed events.
    internal fun stopOnMain(): Job? {
        checkMainThread()
        if (permanentlyStopped) {
            return runJob.also { runJob = null }
        }
        permanentlyStopped = true
        running = false
        retryJob?.cancel()
        retryJob = null
        maintenanceJob?.cancel()
        maintenanceJob = null
        unregisterAvailabilityReceiver()
        teardownAwareStack(reason = "Mesh is off", emitLinkClosures = false)
        dataPathPassphrase = null
        securityMaterial.close()
        peers.clear()
        pendingControls.clear()
        currentLinkIds.clear()
        phase = MeshTransportPhase.STOPPED
        detail = "Mesh is off"
        operatingFrequencyMhz = 0
        publishSnapshot()
        return runJob.also {
            runJob = null
            runScope = null
        }
    }

    // Re-entered from start, from the availability broadcast and from the retry timer. It decides
    // between tearing down, waiting, reusing the current session or attaching.
    private fun evaluateAvailability(runId: Long) {
        checkMainThread()
        if (!isActiveRun(runId)) {
            return
        }
        val manager = awareManager ?: return
        val available = runCatching { manager.isAvailable }.getOrDefault(false)
        // When Aware is unavailable no retry is scheduled here. The next state-changed broadcast
        // calls this method again.
        if (!available) {
            stackGeneration = stackGeneration.nextSequence()
            teardownAwareStack("Wi-Fi Aware is temporarily unavailable", emitLinkClosures = true)
            phase = MeshTransportPhase.BACKOFF
            detail = "Wi-Fi Aware unavailable; waiting for Android"
            publishSnapshot()
            return
        }
        // A null result (older Android, no permission, or a failed query) means "unknown" and does
        // not block attach. Only an explicit false triggers teardown and a retry.
        if (isRequiredAwareChannelUsable() == false) {
            stackGeneration = stackGeneration.nextSequence()
            teardownAwareStack(
                reason = "Required 2437 MHz Wi-Fi Aware channel is temporarily unavailable",
                emitLinkClosures = true,
            )
            phase = MeshTransportPhase.BACKOFF
            detail = "2437 MHz unavailable; waiting for Android radio conditions"
            emitNonCritical(MeshTransportEvent.Error(
                code = "AWARE_CHANNEL_UNAVAILABLE",
                detail = detail,
                retrying = true,
            ))
            publishSnapshot()
            scheduleStackRetry(runId)
            return
        }
        // With a session already attached, this only fills in a missing hub or responder request,
        // which makes repeated broadcasts harmless.
        if (awareSession != null) {
            ensureLinkHub(runId, stackGeneration)
            maybeStartResponderRequest(runId, stackGeneration)
            publishSnapshot()
            return
        }
        val resources = runCatching { manager.availableAwareResources }.getOrNull()
        // A null resource report counts as "unknown" and lets attach proceed. Attach is deferred
        // only when the report shows that no publish or subscribe session is free.
        if (
            resources != null &&
            (
                resources.availablePublishSessionsCount <= 0 ||
                    resources.availableSubscribeSessionsCount <= 0
                )
        ) {
            phase = MeshTransportPhase.BACKOFF
            detail = "Wi-Fi Aware discovery resources are temporarily exhausted"
            publishSnapshot()
            scheduleStackRetry(runId)
            return
        }
        // The hub is created before attaching, so its listening port may already be known by the
        // time publish starts and the responder request can be made.
        ensureLinkHub(runId, stackGeneration)
        beginAttach(runId, stackGeneration)
    }

    // At most one attach is outstanding. The callbacks capture runId and generation, and a session
    // delivered to a stale stack is closed at once so it does not leak.
    private fun beginAttach(runId: Long, generation: Long) {
        checkMainThread()
        val manager = awareManager ?: return
        if (!isActiveStack(runId, generation) || attachInFlight || awareSession != null) {
            return
        }
        attachInFlight = true
        phase = MeshTransportPhase.STARTING
        detail = "Attaching to the Wi-Fi Aware cluster"
        publishSnapshot()
        try {
            manager.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) {
                    // An attach from a superseded stack, or a duplicate one, is closed rather than
                    // adopted.
                    if (!isActiveStack(runId, generation) || awareSession != null) {
                        runCatching { session.close() }
                        return
                    }
                    attachInFlight = false
                    awareSession = session
                    // Discovery starts only if device limits and security were set up. A false
                    // return has already restarted or halted the stack.
                    if (prepareAttachedSession(runId, generation)) {
                        startDiscoverySessions(runId, generation, session)
                    }
                }

                override fun onAttachFailed() {
                    if (!isActiveStack(runId, generation)) {
                        return
                    }
                    attachInFlight = false
                    phase = MeshTransportPhase.BACKOFF
                    detail = "Wi-Fi Aware attach failed"
                    publishSnapshot()
                    scheduleStackRetry(runId)
                }

                override fun onAwareSessionTerminated() {
                    if (!isActiveStack(runId, generation)) {
                        return
                    }
                    restartAwareStack(runId, "Wi-Fi Aware session terminated")
                }
            }, mainHandler)
        } catch (failure: SecurityException) {
            attachInFlight = false
            haltRunningTransport(
                code = "PERMISSION_DENIED",
                reason = "Wi-Fi Aware permission denied: ${failure.safeMessage()}",
            )
        } catch (failure: RuntimeException) {
            attachInFlight = false
            phase = MeshTransportPhase.BACKOFF
            detail = "Wi-Fi Aware attach failed: ${failure.safeMessage()}"
            publishSnapshot()
            scheduleStackRetry(runId)
        }
    }

    // Validates device characteristics after attach and records this stack's payload limit, link
    // budget and security config. Returns false after it has already restarted (missing
    // characteristics or resources) or halted (everything else).
    internal fun prepareAttachedSession(runId: Long, generation: Long): Boolean {
        checkMainThread()
        if (!isActiveStack(runId, generation)) {
            return false
        }
        val manager = awareManager ?: return false
        val characteristics = runCatching {
            manager.characteristics
        }.getOrNull() ?: run {
            restartAwareStack(runId, "Android did not expose attached Wi-Fi Aware characteristics")
            return false
        }
        // NCS-SK-128 is the only cipher suite this transport configures. A device without it is
        // halted, because no data path could be secured.
        if ((characteristics.supportedCipherSuites and Characteristics.WIFI_AWARE_CIPHER_SUITE_NCS_SK_128) == 0) {
            haltRunningTransport(
                code = "AWARE_CIPHER_UNSUPPORTED",
                reason = "This device lacks the required interoperable Wi-Fi Aware NCS-SK-128 cipher",
            )
            return false
        }
        val passphrase = dataPathPassphrase ?: run {
            haltRunningTransport(
                code = "AWARE_SECURITY_UNAVAILABLE",
                reason = "Aware data-path key is unavailable",
            )
            return false
        }
        val securityConfig = runCatching {
            WifiAwareDataPathSecurityConfig.Builder(
                Characteristics.WIFI_AWARE_CIPHER_SUITE_NCS_SK_128,
            )
                .setPskPassphrase(passphrase)
                .build()
        }.getOrElse { failure ->
            haltRunningTransport(
                code = "AWARE_SECURITY_UNAVAILABLE",
                reason = "Unable to configure Aware NCS-SK-128 security: ${failure.safeMessage()}",
            )
            return false
        }
        dataPathSecurityConfig = securityConfig

        val discoveryRecord = runCatching {
            encodedLocalRecord(AwareControlKind.DISCOVERY)
        }.getOrElse { failure ->
            haltRunningTransport(
                code = "AWARE_DISCOVERY_TOO_LARGE",
                reason = "Unable to encode Aware discovery: ${failure.safeMessage()}",
            )
            return false
        }
        // The size budget is tested with a CONNECT_REQUEST whose target, instance and nonce are
        // all filled in, on the assumption that this is the largest control record that will be
        // sent.
        val largestControl = runCatching {
            encodedLocalRecord(
                AwareControlKind.CONNECT_REQUEST,
                targetPeerId = config.localPeerId,
                targetInstanceId = instanceId,
                transactionNonce = newTransactionNonce(),
            )
        }.getOrElse { failure ->
            haltRunningTransport(
                code = "AWARE_CONTROL_TOO_LARGE",
                reason = "Unable to encode Aware control: ${failure.safeMessage()}",
            )
            return false
        }
        val serviceNameBytes = config.serviceName.toByteArray(StandardCharsets.UTF_8).size
        // The match filter is the namespace bytes plus MATCH_FILTER_TLV_OVERHEAD_BYTES plus one. A
        // 10-character namespace gives 10 + 4 + 1 = 15, which is checked against
        // maxMatchFilterLength.
        val matchFilterBytes = config.incidentNamespace
            .toByteArray(StandardCharsets.US_ASCII).size + MATCH_FILTER_TLV_OVERHEAD_BYTES + 1
        // The payload is capped at the smaller of 255 and the device's service-info limit. A
        // device reporting 1024 gets 255, and one reporting 200 gets 200.
        maximumAwarePayloadBytes = minOf(
            255,
            characteristics.maxServiceSpecificInfoLength,
        )
        // A configured cap of 4 on a device with 2 data paths gives a budget of 2. A budget of 0
        // or less fails the check below.
        maximumLinkBudget = minOf(
            config.maximumConcurrentLinks,
            characteristics.numberOfSupportedDataPaths,
        )
        if (
            maximumAwarePayloadBytes <= 0 ||
            maximumLinkBudget <= 0 ||
            discoveryRecord.size > maximumAwarePayloadBytes ||
            largestControl.size > maximumAwarePayloadBytes ||
            serviceNameBytes > characteristics.maxServiceNameLength ||
            matchFilterBytes > characteristics.maxMatchFilterLength
        ) {
            haltRunningTransport(
                code = "AWARE_DEVICE_LIMIT_UNSUPPORTED",
                reason = "AlvoRa discovery, control, or link budget exceeds this device's Aware limits",
            )
            return false
        }
        // Resources are rechecked after attach because the attach itself may have used them up.
        // Exhaustion here restarts rather than halts.
        val resources = runCatching { manager.availableAwareResources }.getOrNull()
        if (
            resources != null &&
            (
                resources.availablePublishSessionsCount <= 0 ||
                    resources.availableSubscribeSessionsCount <= 0
                )
        ) {
            restartAwareStack(runId, "Wi-Fi Aware discovery resources are exhausted after attach")
            return false
        }
        return true
    }

    // Starts both roles on the same session with identical service name, discovery record and
    // match filter. Every device therefore both advertises and listens, and the elected side
    // initiates.
    internal fun startDiscoverySessions(runId: Long, generation: Long, session: WifiAwareSession) {
        checkMainThread()
        // The identity check stops a session that has since been replaced from starting discovery.
        if (!isActiveStack(runId, generation) || awareSession !== session) {
            return
        }
        val discovery = encodedLocalRecord(AwareControlKind.DISCOVERY)
        // Incident namespace followed by the protocol version.
        val filter = listOf(
            config.incidentNamespace.toByteArray(Charsets.US_ASCII),
            byteArrayOf(4),
        )
        // The publisher advertises unsolicited and the subscriber listens passively. A TTL of 0
        // keeps both running until they are closed, and terminate notifications bring session ends
        // into onSessionTerminated.
        val publishConfig = PublishConfig.Builder()
            .setServiceName(config.serviceName)
            .setServiceSpecificInfo(discovery)
            .setMatchFilter(filter)
            .setPublishType(PublishConfig.PUBLISH_TYPE_UNSOLICITED)
            .setTtlSec(0)
            .setTerminateNotificationEnabled(true)
            .build()
        val subscribeConfig = SubscribeConfig.Builder()
            .setServiceName(config.serviceName)
            .setServiceSpecificInfo(discovery)
            .setMatchFilter(filter)
            .setSubscribeType(SubscribeConfig.SUBSCRIBE_TYPE_PASSIVE)
            .setTtlSec(0)
            .setTerminateNotificationEnabled(true)
            .build()
        try {
            session.publish(
                publishConfig,
                discoveryCallback(runId, generation, publisher = true),
                mainHandler,
            )
            session.subscribe(
                subscribeConfig,
                discoveryCallback(runId, generation, publisher = false),
                mainHandler,
            )
        } catch (failure: SecurityException) {
            haltRunningTransport(
                code = "PERMISSION_DENIED",
                reason = "Wi-Fi Aware permission denied: ${failure.safeMessage()}",
            )
        } catch (failure: RuntimeException) {
            restartAwareStack(runId, "Unable to start Wi-Fi Aware discovery: ${failure.safeMessage()}")
        }
    }

    // The publisher flag fixes which control direction a callback accepts: publish sessions take
    // connect requests and subscribe sessions take ready replies.
    private fun discoveryCallback(
        runId: Long,
        generation: Long,
        publisher: Boolean,
    ): DiscoverySessionCallback = object : DiscoverySessionCallback() {
        // A session started for a stale stack is closed, so a replaced stack leaves no discovery
        // session behind.
        override fun onPublishStarted(session: PublishDiscoverySession) {
            if (!isActiveStack(runId, generation)) {
                runCatching { session.close() }
                return
            }
            publishSession = session
            updateDiscoveryReadyState(runId, generation)
        }

        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            if (!isActiveStack(runId, generation)) {
                runCatching { session.close() }
                return
            }
            subscribeSession = session
            updateDiscoveryReadyState(runId, generation)
        }

        // Any config failure or termination of either session restarts the whole stack, because
        // both roles are needed for the handshake.
        override fun onSessionConfigFailed() {
            if (!isActiveStack(runId, generation)) {
                return
            }
            restartAwareStack(
                runId,
                if (publisher) "Wi-Fi Aware publish failed" else "Wi-Fi Aware subscribe failed",
            )
        }

        override fun onSessionTerminated() {
            if (!isActiveStack(runId, generation)) {
                return
            }
            restartAwareStack(runId, "Wi-Fi Aware discovery session terminated")
        }

        override fun onServiceDiscovered(
            peerHandle: PeerHandle,
            serviceSpecificInfo: ByteArray?,
            matchFilter: List<ByteArray>?,
        ) {
            if (!isActiveStack(runId, generation)) {
                return
            }
            // A discovery without service-specific info is ignored, since there is no record to
            // verify.
            handleDiscoveredPeer(runId, generation, peerHandle, serviceSpecificInfo ?: return)
        }

        override fun onServiceLost(peerHandle: PeerHandle, reason: Int) {
            if (!isActiveStack(runId, generation)) {
                return
            }
            handleServiceLost(peerHandle)
        }

        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            if (!isActiveStack(runId, generation)) {
                return
            }
            handleControlMessage(runId, generation, publisher, peerHandle, message)
        }

        override fun onMessageSendSucceeded(messageId: Int) {
            // Send results are matched by message id only. Success just forgets the entry,
            // whatever the stack state.
            pendingControls.remove(messageId)
        }

        override fun onMessageSendFailed(messageId: Int) {
            // The pending entry is removed before the stack check, so a failure report from a
            // stale stack still clears it.
            val pending = pendingControls.remove(messageId) ?: return
            if (!isActiveStack(runId, generation)) {
                return
            }
            when (pending.kind) {
                AwareControlKind.DISCOVERY -> Unit

                // A failure only affects the peer if its nonce still matches. A newer request that
                // replaced this one is left alone.
                AwareControlKind.CONNECT_REQUEST -> peers[pending.peerId]?.let { runtime ->
                    if (runtime.pendingConnectNonce == pending.transactionNonce) {
                        markPeerRetry(pending.peerId, "Wi-Fi Aware connect request was not delivered")
                    }
                }

                // The responder becomes eligible to resend READY after CONTROL_RETRY_MILLIS,
                // during a later maintenance pass or flush.
                AwareControlKind.CONNECT_READY -> pendingResponderPeers[pending.peerId]?.let { responder ->
                    if (responder.transactionNonce == pending.transactionNonce) {
                        responder.readyInFlight = false
                        responder.retryNotBeforeMillis = clock().saturatingAdd(CONTROL_RETRY_MILLIS)
                    }
                }
            }
            emitNonCritical(MeshTransportEvent.Error(
                code = "AWARE_CONTROL_SEND_FAILED",
                detail = "Wi-Fi Aware control message was not delivered",
                retrying = true,
            ))
        }
    }

    // Called as each discovery session starts. The responder request is tried here because it
    // needs the publish session, and the phase becomes DISCOVERING only once both sessions exist.
    internal fun updateDiscoveryReadyState(runId: Long, generation: Long) {
        if (!isActiveStack(runId, generation)) {
            return
        }
        maybeStartResponderRequest(runId, generation)
        phase = if (publishSession != null && subscribeSession != null) {
            MeshTransportPhase.DISCOVERING
        } else {
            MeshTransportPhase.STARTING
        }
        detail = if (phase == MeshTransportPhase.DISCOVERING) {
            "Discovering Wi-Fi Aware peers; data paths require 2437 MHz"
        } else {
            "Starting Wi-Fi Aware publish and subscribe sessions"
        }
        publishSnapshot()
    }

    internal fun handleDiscoveredPeer(
        runId: Long,
        generation: Long,
        peerHandle: PeerHandle,
        serviceSpecificInfo: ByteArray,
    ) {
        checkMainThread()
        // parseControl verifies the record and reports any rejection. Only DISCOVERY records are
        // accepted from service discovery.
        val record = parseControl(serviceSpecificInfo) ?: return
        if (record.kind != AwareControlKind.DISCOVERY) {
            emitDiscoveryRejection("Aware service carried a non-discovery record")
            return
        }
        val runtime = upsertPeer(record, peerHandle)
        // The election runs on both peer ids, so normally only one side of each pair sends
        // CONNECT_REQUEST and the other waits to respond.
        if (AwarePeerElection.shouldInitiate(config.localPeerId, record.peerId)) {
            maybeSendConnectRequest(runId, generation, runtime)
        }
        publishSnapshot()
    }

    // Looks up the peer by handle with a linear scan. Peers with a live link or a pending
    // initiator lease are kept even if their service is reported lost.
    internal fun handleServiceLost(peerHandle: PeerHandle) {
        val peer = peers.entries.firstOrNull { (_, runtime) ->
            runtime.handle.sameHandle(peerHandle)
        } ?: return
        val peerId = peer.key
        if (currentLinkIds.containsKey(peerId) || initiatorLeases.containsKey(peerId)) {
            return
        }
        peers.remove(peerId)
        pendingResponderPeers.remove(peerId)
        emitNonCritical(MeshTransportEvent.PeerLost(peerId))
        publishSnapshot()
    }

    // Publish sessions receive CONNECT_REQUEST from initiators. Subscribe sessions receive
    // CONNECT_READY from responders, and a valid READY starts this device's initiator data path.
    internal fun handleControlMessage(
        runId: Long,
        generation: Long,
        publisher: Boolean,
        peerHandle: PeerHandle,
        message: ByteArray,
    ) {
        val record = parseControl(message) ?: return
        if (publisher) {
            if (
                !AwareControlExchangePolicy.isRequestForLocalInstance(
                    record,
                    config.localPeerId,
                    instanceId,
                )
            ) {
                emitDiscoveryRejection("Unexpected Wi-Fi Aware publisher control message")
                return
            }
            // The replay check runs only after the record has been shown to address this device's
            // current instance.
            if (!replayWindow.accept(record, clock())) {
                emitDiscoveryRejection("Duplicate Wi-Fi Aware connect request")
                return
            }
            val discovered = peers[record.peerId]
            // Requests are accepted only from peers this device has also discovered through its
            // subscribe session, with the same instance id. A request from a peer's previous stack
            // is rejected.
            if (discovered == null || discovered.instanceId != record.instanceId) {
                emitDiscoveryRejection("Wi-Fi Aware request did not match the current subscribed discovery instance")
                return
            }
            discovered.lastSeenMillis = clock()
            // When the budget is full, requests from new peers are dropped silently. A peer that
            // is already pending may refresh its request.
            if (
                reservedPeerCount() >= maximumLinkBudget &&
                currentLinkIds.containsKey(record.peerId).not() &&
                pendingResponderPeers.containsKey(record.peerId).not()
            ) {
                return
            }
            if (currentLinkIds.containsKey(record.peerId)) {
                return
            }
            // A new request replaces any earlier pending entry for the peer, bringing a new nonce
            // and deadline with readyInFlight cleared.
            val responder = PendingResponder(
                peerHandle = peerHandle,
                peerInstanceId = record.instanceId,
                transactionNonce = record.transactionNonce,
                createdAtMillis = clock(),
                deadlineMillis = clock().saturatingAdd(config.connectTimeoutMillis),
            )
            pendingResponderPeers[record.peerId] = responder
            maybeStartResponderRequest(runId, generation)
            // If the responder request was created just above, its flush has already sent READY
            // and set readyInFlight, so this call returns early instead of sending twice.
            if (responderCallback != null) {
                sendConnectReady(record.peerId, responder)
            }
        } else {
            val runtime = peers[record.peerId]
            // READY must come from the same handle as discovery and echo this device's pending
            // nonce and both instance ids. Any mismatch is rejected before the replay window sees
            // it.
            if (
                runtime == null ||
                !runtime.handle.sameHandle(peerHandle) ||
                !AwareControlExchangePolicy.isReadyForPendingRequest(
                    record,
                    config.localPeerId,
                    instanceId,
                    runtime.peerId,
                    runtime.instanceId,
                    runtime.pendingConnectNonce,
                )
            ) {
                emitDiscoveryRejection("Wi-Fi Aware ready message did not match current discovery")
                return
            }
            if (!replayWindow.accept(record, clock())) {
                emitDiscoveryRejection("Duplicate Wi-Fi Aware ready message")
                return
            }
            // The nonce is cleared before requesting the data path, so a second READY carrying the
            // same nonce fails the policy check.
            runtime.pendingConnectNonce = null
            runtime.controlInFlight = false
            requestInitiatorDataPath(runId, generation, record.peerId, runtime)
        }
        publishSnapshot()
    }

    // A peer counts as "changed" when it is new, or has a new instance id or a new handle. A
    // change releases the peer's lease, clears its in-flight request and emits PeerDiscovered
    // once. A plain re-discovery only refreshes lastSeenMillis.
    private fun upsertPeer(record: AwareControlRecord, peerHandle: PeerHandle): PeerRuntime {
        val now = clock()
        val existing = peers[record.peerId]
        val changed = existing == null ||
            existing.instanceId != record.instanceId ||
            existing.handle.sameHandle(peerHandle).not()
        if (existing != null && changed && initiatorLeases.containsKey(record.peerId)) {
            releaseInitiatorLease(record.peerId, "Peer discovery instance changed")
        }
        if (existing != null && changed) {
            existing.pendingConnectNonce = null
            existing.controlInFlight = false
            removePendingControls(record.peerId)
        }
        val runtime = existing?.also {
            it.handle = peerHandle
            it.instanceId = record.instanceId
            it.lastSeenMillis = now
        } ?: PeerRuntime(
            peerId = record.peerId,
            handle = peerHandle,
            instanceId = record.instanceId,
            lastSeenMillis = now,
        ).also {
            peers[record.peerId] = it
        }
        if (changed) {
            emitNonCritical(MeshTransportEvent.PeerDiscovered(runtime.publicModel()))
        }
        return runtime
    }

    // Sends a CONNECT_REQUEST when the peer has no link or lease, the budget has room, and no
    // attempt is in flight or backing off.
    private fun maybeSendConnectRequest(runId: Long, generation: Long, runtime: PeerRuntime) {
        if (
            isActiveStack(runId, generation).not() ||
            currentLinkIds.containsKey(runtime.peerId) ||
            initiatorLeases.containsKey(runtime.peerId) ||
            reservedPeerCount() >= maximumLinkBudget
        ) {
            return
        }
        val now = clock()
        // A request still marked in flight after its retry time is treated as lost. For example, a
        // request sent at 10 000 ms has a retry time of 15 000 ms, so the tick at 15 000 ms clears
        // it and sends a fresh nonce.
        if (runtime.controlInFlight && now >= runtime.retryNotBeforeMillis) {
            removePendingControls(runtime.peerId, AwareControlKind.CONNECT_REQUEST)
            runtime.controlInFlight = false
            runtime.pendingConnectNonce = null
        }
        if (runtime.controlInFlight || now < runtime.retryNotBeforeMillis) {
            return
        }
        // When the device reports no free data paths, the request is postponed for
        // CONTROL_RETRY_MILLIS instead of being sent. A null report does not block it.
        val availableDataPaths = availableDataPathCount()
        if (availableDataPaths != null && availableDataPaths <= 0) {
            runtime.retryNotBeforeMillis = now.saturatingAdd(CONTROL_RETRY_MILLIS)
            return
        }
        val subscriber = subscribeSession ?: return
        // The nonce is stored before sending so that the responder's READY, and any send failure,
        // can be matched to this exact attempt.
        val nonce = newTransactionNonce()
        runtime.controlInFlight = true
        runtime.pendingConnectNonce = nonce
        runtime.retryNotBeforeMillis = now.saturatingAdd(CONTROL_RETRY_MILLIS)
        sendControl(
            session = subscriber,
            peerHandle = runtime.handle,
            peerId = runtime.peerId,
            kind = AwareControlKind.CONNECT_REQUEST,
            targetInstanceId = runtime.instanceId,
            transactionNonce = nonce,
        )
    }

    // Sends READY over the publish session, echoing the initiator's nonce and instance. This is
    // skipped while a READY is in flight or its retry time has not passed.
    private fun sendConnectReady(peerId: String, responder: PendingResponder) {
        val now = clock()
        if (responder.readyInFlight || now < responder.retryNotBeforeMillis) {
            return
        }
        val publisher = publishSession ?: return
        responder.readyInFlight = true
        responder.retryNotBeforeMillis = now.saturatingAdd(CONTROL_RETRY_MILLIS)
        sendControl(
            session = publisher,
            peerHandle = responder.peerHandle,
            peerId = peerId,
            kind = AwareControlKind.CONNECT_READY,
            targetInstanceId = responder.peerInstanceId,
            transactionNonce = responder.transactionNonce,
        )
    }

    // Encodes and signs a control record addressed to one peer, then sends it over the given
    // discovery session. Both an oversized record and a throwing send go through
    // handleControlSendFailure.
    private fun sendControl(
        session: DiscoverySession,
        peerHandle: PeerHandle,
        peerId: String,
        kind: AwareControlKind,
        targetInstanceId: String,
        transactionNonce: String,
    ) {
        val messageId = nextControlMessageId()
        val wire = try {
            encodedLocalRecord(
                kind = kind,
                targetPeerId = peerId,
                targetInstanceId = targetInstanceId,
                transactionNonce = transactionNonce,
            ).also {
                // This also rejects sends before attach, when maximumAwarePayloadBytes is still
                // zero.
                require(maximumAwarePayloadBytes > 0 && it.size <= maximumAwarePayloadBytes) {
                    "Aware control exceeds this device's service-specific-info limit"
                }
            }
        } catch (failure: RuntimeException) {
            handleControlSendFailure(peerId, kind, transactionNonce, failure)
            return
        }
        // The pending entry is recorded before sendMessage, so a send-failure callback delivered
        // for this message id can find it. It is removed again if sendMessage throws.
        pendingControls[messageId] = PendingControl(peerId, kind, transactionNonce)
        try {
            session.sendMessage(peerHandle, messageId, wire)
        } catch (failure: RuntimeException) {
            pendingControls.remove(messageId)
            handleControlSendFailure(peerId, kind, transactionNonce, failure)
        }
    }

    // Makes the single responder network request, built from the publish session without any peer
    // handle, so it can serve every peer whose request was accepted. It needs the publish session,
    // a listening port and the security config.
    private fun maybeStartResponderRequest(runId: Long, generation: Long) {
        checkMainThread()
        if (!isActiveStack(runId, generation) || responderCallback != null) {
            return
        }
        val publisher = publishSession ?: return
        val port = listeningPort
        if (port !in 1..65535) {
            return
        }
        val securityConfig = dataPathSecurityConfig ?: return
        val resourcesAvailable = availableDataPathCount()
        if (resourcesAvailable != null && resourcesAvailable <= 0) {
            return
        }
        val specifier = try {
            WifiAwareNetworkSpecifier.Builder(publisher)
                .setDataPathSecurityConfig(securityConfig)
                .setPort(port)
                .setTransportProtocol(OsConstants.IPPROTO_TCP)
                .setChannelFrequencyMhz(AwareTransportConfig.CHANNEL_FREQUENCY_MHZ, true)
                .build()
        } catch (failure: RuntimeException) {
            restartAwareStack(runId, "Unable to build Aware responder: ${failure.safeMessage()}")
            return
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifier)
            .build()
        // lateinit lets the callback object refer to itself, which isCurrentResponder uses to
        // ignore a replaced request.
        lateinit var callback: ConnectivityManager.NetworkCallback
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                if (!isCurrentResponder(generation, callback)) {
                    return
                }
                // Passing runId as the responder run id means a realized channel other than 2437
                // MHz restarts the stack. A null return keeps the network out of
                // responderNetworks.
                validateAwareCapabilities(network, networkCapabilities, null, runId) ?: return
                responderNetworks.add(network)
                publishSnapshot()
            }

            override fun onLost(network: Network) {
                if (!isCurrentResponder(generation, callback)) {
                    return
                }
                responderNetworks.remove(network)
                publishSnapshot()
            }

            override fun onUnavailable() {
                if (!isCurrentResponder(generation, callback)) {
                    return
                }
                restartAwareStack(runId, "Wi-Fi Aware responder data path is unavailable")
            }
        }
        responderCallback = callback
        try {
            requireNotNull(connectivityManager).requestNetwork(request, callback, mainHandler)
            // READY goes to peers that were already waiting only after the network request has
            // been filed, so the initiator's request can pair with it.
            flushPendingResponderReady()
        } catch (failure: SecurityException) {
            responderCallback = null
            haltRunningTransport(
                code = "PERMISSION_DENIED",
                reason = "Aware network permission denied: ${failure.safeMessage()}",
            )
        } catch (failure: RuntimeException) {
            responderCallback = null
            phase = MeshTransportPhase.BACKOFF
            detail = "Aware responder request failed: ${failure.safeMessage()}"
            publishSnapshot()
            scheduleStackRetry(runId)
        }
    }

    // Sends READY to every pending responder. sendConnectReady skips those in flight or backing
    // off, so calling this every maintenance tick is harmless.
    private fun flushPendingResponderReady() {
        if (responderCallback == null) {
            return
        }
        pendingResponderPeers.forEach { (peerId, pending) ->
            sendConnectReady(peerId, pending)
        }
    }

    // Starts this device's side of the data path to a peer that answered READY. An InitiatorLease
    // tracks the request, its timeout and the single TCP dial made once a valid network appears.
    private fun requestInitiatorDataPath(
        runId: Long,
        generation: Long,
        peerId: String,
        runtime: PeerRuntime,
    ) {
        checkMainThread()
        if (
            isActiveStack(runId, generation).not() ||
            currentLinkIds.containsKey(peerId) ||
            initiatorLeases.containsKey(peerId) ||
            reservedPeerCount() >= maximumLinkBudget
        ) {
            return
        }
        val availableDataPaths = availableDataPathCount()
        // When the device reports no free data paths, the peer backs off through markPeerRetry
        // rather than keeping a network request that cannot be granted.
        if (availableDataPaths != null && availableDataPaths <= 0) {
            markPeerRetry(peerId, "Wi-Fi Aware data-path resources are temporarily exhausted")
            return
        }
        val subscriber = subscribeSession ?: return
        val securityConfig = dataPathSecurityConfig ?: return
        val specifier = try {
            WifiAwareNetworkSpecifier.Builder(subscriber, runtime.handle)
                .setDataPathSecurityConfig(securityConfig)
                .setChannelFrequencyMhz(AwareTransportConfig.CHANNEL_FREQUENCY_MHZ, true)
                .build()
        } catch (failure: RuntimeException) {
            markPeerRetry(peerId, "Unable to build Aware initiator: ${failure.safeMessage()}")
            return
        }
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(specifier)
            .build()
        lateinit var callback: ConnectivityManager.NetworkCallback
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // onCapabilitiesChanged can repeat for one network, so dialStarted ensures that
                // only the first valid report dials. A report without a peer address or valid port
                // is skipped.
                val lease = currentInitiatorLease(generation, peerId, callback) ?: return
                val info = validateAwareCapabilities(network, networkCapabilities, peerId) ?: return
                val address = info.peerIpv6Addr ?: return
                val port = info.port
                if (port !in 1..65535 || lease.dialStarted || !isActiveStack(runId, generation)) {
                    return
                }
                lease.network = network
                lease.dialStarted = true
                linkHub?.dial(
                    remoteAddress = address,
                    expectedRemotePeerId = peerId,
                    port = port,
                    timeoutMillis = config.connectTimeoutMillis,
                    socketFactory = { network.socketFactory.createSocket() },
                ) { reason ->
                    postForRun(runId) {
                        if (currentInitiatorLease(generation, peerId, callback) != null) {
                            releaseInitiatorLease(peerId, reason)
                            markPeerRetry(peerId, reason)
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                val lease = currentInitiatorLease(generation, peerId, callback) ?: return
                // Only the network that was dialed can end the lease. A loss before dialing leaves
                // the lease to the setup timeout.
                if (lease.network != network) {
                    return
                }
                val reason = "Wi-Fi Aware data path lost"
                linkHub?.disconnect(peerId, reason)
                releaseInitiatorLease(peerId, reason)
                markPeerRetry(peerId, reason)
            }

            override fun onUnavailable() {
                currentInitiatorLease(generation, peerId, callback) ?: return
                val reason = "Wi-Fi Aware data path is unavailable"
                releaseInitiatorLease(peerId, reason)
                markPeerRetry(peerId, reason)
            }
        }
        val lease = InitiatorLease(
            peerId = peerId,
            peerHandle = runtime.handle,
            peerInstanceId = runtime.instanceId,
            callback = callback,
        )
        // The lease is stored before requestNetwork, so callbacks delivered right away find it.
        // The timeout starts only after the request succeeds.
        initiatorLeases[peerId] = lease
        phase = MeshTransportPhase.CONNECTING
        detail = "Creating a secure Wi-Fi Aware data path"
        publishSnapshot()
        try {
            requireNotNull(connectivityManager).requestNetwork(request, callback, mainHandler)
            scheduleInitiatorTimeout(runId, generation, peerId, callback)
        } catch (failure: SecurityException) {
            initiatorLeases.remove(peerId)
            haltRunningTransport(
                code = "PERMISSION_DENIED",
                reason = "Aware network permission denied: ${failure.safeMessage()}",
            )
        } catch (failure: RuntimeException) {
            initiatorLeases.remove(peerId)
            markPeerRetry(peerId, "Aware network request failed: ${failure.safeMessage()}")
        }
    }

    // Returns Aware info only when every reported channel passes AwareChannelPolicy. On a
    // mismatch, an initiator link is cut and its lease released, a responder stack (with
    // responderRunId and no peer id) is restarted, and an error is emitted in every case.
    internal fun validateAwareCapabilities(
        network: Network,
        capabilities: NetworkCapabilities,
        disconnectPeerId: String?,
        responderRunId: Long? = null,
    ): WifiAwareNetworkInfo? {
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            return null
        }
        val info = capabilities.transportInfo as? WifiAwareNetworkInfo ?: return null
        val channelFrequencies = info.channelInfoList.map { it.channelFrequencyMhz }
        val acceptedChannels = AwareChannelPolicy.acceptsReportedDataPathFrequencies(channelFrequencies)
        if (!acceptedChannels) {
            if (disconnectPeerId != null) {
                linkHub?.disconnect(disconnectPeerId, "Aware data path used a non-required channel")
                releaseInitiatorLease(disconnectPeerId, "Aware data path used a non-required channel")
            }
            if (disconnectPeerId == null && responderRunId != null) {
                restartAwareStack(
                    runId = responderRunId,
                    reason = "Android returned a responder data path outside required 2437 MHz",
                )
            }
            emitNonCritical(MeshTransportEvent.Error(
                code = "AWARE_CHANNEL_MISMATCH",
                detail = "Android returned an Aware data path outside 2437 MHz",
                retrying = true,
            ))
            return null
        }
        // The operating frequency is set only when Android actually reported a positive channel
        // frequency, so an empty or all-zero list leaves the snapshot value unchanged.
        if (channelFrequencies.any { it > 0 }) {
            operatingFrequencyMhz = AwareTransportConfig.CHANNEL_FREQUENCY_MHZ
        }
        return info
    }

    // With neither a peer id nor a run id, a channel mismatch only emits the error and returns
    // null.
    internal fun validateAwareCapabilities(
        network: Network,
        capabilities: NetworkCapabilities,
    ): WifiAwareNetworkInfo? = validateAwareCapabilities(network, capabilities, null)

    // Creates the stack's single hub, bound to runScope, which must already exist. It accepts a
    // remote peer only if the peer is not this device and is known from discovery or has a pending
    // responder entry.
    private fun ensureLinkHub(runId: Long, generation: Long) {
        if (!isActiveStack(runId, generation) || linkHub != null) {
            return
        }
        lateinit var hub: TcpLinkHub
        hub = TcpLinkHub(
            LinkHandshakeIdentity(config.localPeerId, config.incidentNamespace, AwareTransportConfig.PROTOCOL_VERSION),
            securityMaterial,
            config.maximumFrameBytes,
            config.outgoingQueueCapacity,
            config.handshakeTimeoutMillis,
            config.acknowledgementTimeoutMillis,
            config.heartbeatIntervalMillis,
            config.heartbeatTimeoutMillis,
            requireNotNull(runScope),
            { peerId ->
                peerId != config.localPeerId &&
                    (peers.containsKey(peerId) || pendingResponderPeers.containsKey(peerId))
            },
            object : TcpLinkHub.Listener {
                // Every hub callback is posted through postForHub, so it runs on main and only
                // while this exact hub and stack are current.
                override fun onListening(port: Int) {
                    postForHub(runId, generation, hub) {
                        // The bound port arrives here. Storing it can unblock the responder
                        // request, whose specifier advertises this port.
                        listeningPort = port
                        maybeStartResponderRequest(runId, generation)
                        publishSnapshot()
                    }
                }

                override fun onLinkReady(remotePeerId: String, linkId: Long) {
                    postForHub(runId, generation, hub) {
                        handleLinkReady(remotePeerId, linkId)
                    }
                }

                override fun onFrame(remotePeerId: String, frame: ByteArray) {
                    postForHub(runId, generation, hub) {
                        handleFrame(remotePeerId, frame)
                    }
                }

                override fun onSendResult(
                    remotePeerId: String,
                    requestId: Long,
                    acknowledged: Boolean,
                    detail: String,
                ) {
                    postForHub(runId, generation, hub) {
                        emitMetadata(MeshTransportEvent.SendStatusChanged(
                            requestId = requestId,
                            peerId = remotePeerId,
                            status = if (acknowledged) {
                                TransportSendStatus.ACKNOWLEDGED
                            } else {
                                TransportSendStatus.FAILED
                            },
                            detail = detail,
                        ))
                    }
                }

                override fun onLinkClosed(remotePeerId: String?, linkId: Long, detail: String) {
                    postForHub(runId, generation, hub) {
                        handleLinkClosed(remotePeerId, linkId, detail)
                    }
                }

                override fun onPeerRejected(remotePeerId: String, detail: String) {
                    postForHub(runId, generation, hub) {
                        emitNonCritical(MeshTransportEvent.Error(
                            code = "AWARE_PEER_REJECTED",
                            detail = detail,
                            retrying = false,
                        ))
                    }
                }

                override fun onFailure(detail: String) {
                    postForHub(runId, generation, hub) {
                        restartAwareStack(runId, "Aware TCP listener failed: $detail")
                    }
                }
            },
        )
        linkHub = hub
        // Listening on port 0 lets the hub pick the port, which is then reported back through
        // onListening.
        hub.startListening(0)
    }

    // Records an authenticated link. A repeated link id is ignored, and a new peer beyond the
    // budget is disconnected. A new link id for a peer that is already linked replaces the old one
    // without a budget check.
    private fun handleLinkReady(peerId: String, linkId: Long) {
        checkMainThread()
        if (!running) {
            return
        }
        val previous = currentLinkIds[peerId]
        if (previous == linkId) {
            return
        }
        if (previous == null && currentLinkIds.size >= maximumLinkBudget) {
            linkHub?.disconnect(
                peerId,
                "Maximum concurrent Wi-Fi Aware links reached",
            )
            return
        }
        currentLinkIds[peerId] = linkId
        pendingResponderPeers.remove(peerId)
        // The lease is kept while the link lives, so that the peer stays counted in
        // reservedPeerCount. Only its setup timeout is cancelled.
        initiatorLeases[peerId]?.let { lease ->
            lease.timeoutJob?.cancel()
            lease.timeoutJob = null
        }
        peers[peerId]?.also { runtime ->
            runtime.lastSeenMillis = clock()
            runtime.retryNotBeforeMillis = 0L
            runtime.controlInFlight = false
            runtime.pendingConnectNonce = null
        }
        removePendingControls(peerId)
        phase = MeshTransportPhase.LINKED
        detail = "Authenticated Wi-Fi Aware links active"
        emitMetadata(MeshTransportEvent.LinkOpened(
            peerId = peerId,
            linkId = linkId,
            localIsGroupOwner = false,
        ))
        publishSnapshot()
    }

    // Acts only when the closing link id is the current one. A late close of a replaced link does
    // not remove its successor.
    private fun handleLinkClosed(peerId: String?, linkId: Long, closeDetail: String) {
        checkMainThread()
        if (!running || peerId == null || currentLinkIds[peerId] != linkId) {
            return
        }
        currentLinkIds.remove(peerId)
        releaseInitiatorLease(peerId, closeDetail)
        markPeerRetry(peerId, closeDetail)
        emitMetadata(MeshTransportEvent.LinkClosed(
            peerId = peerId,
            linkId = linkId,
            detail = closeDetail,
        ))
        phase = if (currentLinkIds.isEmpty()) {
            MeshTransportPhase.DISCOVERING
        } else {
            MeshTransportPhase.LINKED
        }
        detail = if (currentLinkIds.isEmpty()) {
            "Aware link closed; discovery continues"
        } else {
            "Authenticated Wi-Fi Aware links active"
        }
        publishSnapshot()
    }

    private fun handleFrame(peerId: String, frame: ByteArray) {
        if (!running || currentLinkIds.containsKey(peerId).not()) {
            return
        }
        // If the event queue is full, the link is reset rather than the frame dropped, so a lost
        // frame becomes a visible disconnect.
        val accepted = eventChannel.trySend(
            MeshTransportEvent.FrameReceived(
                peerId = peerId,
                frame = frame,
                receivedAtMillis = clock(),
            ),
        ).isSuccess
        if (!accepted) {
            linkHub?.disconnect(
                peerId,
                "Runtime event queue saturated before durable frame processing",
            )
            detail = "Aware link reset to prevent silent message loss"
            publishSnapshot()
        }
    }

    // Bumps the generation before teardown so that callbacks fired by the closing sessions are
    // ignored. A new instance id lets peers treat the rebuilt stack as a change.
    internal fun restartAwareStack(runId: Long, reason: String) {
        checkMainThread()
        if (!isActiveRun(runId)) {
            return
        }
        stackGeneration = stackGeneration.nextSequence()
        teardownAwareStack(reason = reason, emitLinkClosures = true)
        instanceId = newInstanceId()
        phase = MeshTransportPhase.BACKOFF
        detail = "$reason; retrying"
        emitNonCritical(MeshTransportEvent.Error(
            code = "AWARE_RESTART",
            detail = reason,
            retrying = true,
        ))
        publishSnapshot()
        scheduleStackRetry(runId)
    }

    // Releases everything tied to one stack: timers, leases and network requests, discovery
    // sessions, the Aware session and the hub. It then resets the per-attach limits. Run-level
    // state such as the receiver, running and the run job is left alone.
    private fun teardownAwareStack(reason: String, emitLinkClosures: Boolean) {
        checkMainThread()
        attachInFlight = false
        retryJob?.cancel()
        retryJob = null
        pendingControls.clear()
        peers.values.forEach { runtime ->
            runtime.controlInFlight = false
            runtime.pendingConnectNonce = null
        }
        // Replay history is cleared along with the stack, since the new stack gets a new instance
        // id.
        replayWindow.clear()
        initiatorLeases.values.toList().forEach { lease ->
            lease.timeoutJob?.cancel()
            lease.timeoutJob = null
            unregisterNetworkCallback(lease.callback)
        }
        initiatorLeases.clear()
        responderCallback?.let(::unregisterNetworkCallback)
        responderCallback = null
        responderNetworks.clear()
        runCatching { subscribeSession?.close() }
        runCatching { publishSession?.close() }
        runCatching { awareSession?.close() }
        subscribeSession = null
        publishSession = null
        awareSession = null
        runCatching { linkHub?.close() }
        linkHub = null
        listeningPort = 0
        pendingResponderPeers.clear()
        // LinkClosed is emitted for each link before the map is cleared. stop passes false and
        // reports no closures.
        if (emitLinkClosures) {
            for ((peerId, linkId) in currentLinkIds) {
                emitMetadata(MeshTransportEvent.LinkClosed(
                    peerId = peerId,
                    linkId = linkId,
                    detail = reason,
                ))
            }
        }
        currentLinkIds.clear()
        val lostPeers = peers.keys.toList().also { peers.clear() }
        // stop clears running before calling this, so PeerLost is emitted only for restarts and
        // halts.
        if (running) {
            for (peerId in lostPeers) {
                emitNonCritical(MeshTransportEvent.PeerLost(peerId))
            }
        }
        operatingFrequencyMhz = 0
        maximumAwarePayloadBytes = 0
        maximumLinkBudget = 1
        dataPathSecurityConfig = null
    }

    // Unregisters the lease's network request and cancels its timeout. A non-blank reason
    // refreshes the peer's lastSeenMillis, so maintenance does not prune a peer that was just
    // active.
    internal fun releaseInitiatorLease(peerId: String, reason: String) {
        val lease = initiatorLeases.remove(peerId) ?: return
        lease.timeoutJob?.cancel()
        lease.timeoutJob = null
        unregisterNetworkCallback(lease.callback)
        lease.network = null
        lease.dialStarted = false
        if (reason.isNotBlank()) {
            peers[peerId]?.lastSeenMillis = clock()
        }
    }

    // At most one retry is pending. retryJob is cleared before evaluateAvailability runs, so that
    // pass may schedule the next retry itself.
    internal fun scheduleStackRetry(runId: Long) {
        if (isActiveRun(runId).not() || retryJob != null) {
            return
        }
        retryJob = runScope?.launch {
            delay(STACK_RETRY_MILLIS)
            retryJob = null
            if (isActiveRun(runId)) {
                evaluateAvailability(runId)
            }
        }
    }

    // Runs every MAINTENANCE_INTERVAL_MILLIS on main. Each pass expires responders, prunes stale
    // idle peers, re-sends due connect requests and retries the responder request and READY sends.
    private suspend fun maintenanceLoop(runId: Long) {
        while (isActiveRun(runId)) {
            delay(MAINTENANCE_INTERVAL_MILLIS)
            if (isActiveRun(runId).not()) {
                return
            }
            val now = clock()
            val expiredResponders = pendingResponderPeers
                .filterValues { now >= it.deadlineMillis }
                .keys
                .toList()
            expiredResponders.forEach { peerId ->
                pendingResponderPeers.remove(peerId)
                removePendingControls(peerId, AwareControlKind.CONNECT_READY)
            }
            // A peer is pruned only when it has no link, lease or pending responder and has not
            // been seen for longer than peerStaleAfterMillis.
            val stalePeers = peers.filter { (peerId, runtime) ->
                peerId !in currentLinkIds &&
                    peerId !in initiatorLeases &&
                    peerId !in pendingResponderPeers &&
                    now - runtime.lastSeenMillis > config.peerStaleAfterMillis
            }.keys.toList()
            stalePeers.forEach { peerId ->
                peers.remove(peerId)
                emitNonCritical(MeshTransportEvent.PeerLost(peerId))
            }
            // The current generation is read here, so these calls act on the stack as it is now.
            val generation = stackGeneration
            peers.values.toList().forEach { runtime ->
                if (AwarePeerElection.shouldInitiate(config.localPeerId, runtime.peerId)) {
                    maybeSendConnectRequest(runId, generation, runtime)
                }
            }
            maybeStartResponderRequest(runId, generation)
            flushPendingResponderReady()
            publishSnapshot()
        }
    }

    // Puts the peer into CONTROL_RETRY_MILLIS of backoff and drops its pending CONNECT_REQUEST
    // entries. The phase falls back to DISCOVERING only if no links remain.
    internal fun markPeerRetry(peerId: String, reason: String) {
        peers[peerId]?.also { runtime ->
            runtime.controlInFlight = false
            runtime.pendingConnectNonce = null
            runtime.retryNotBeforeMillis = clock().saturatingAdd(CONTROL_RETRY_MILLIS)
        }
        removePendingControls(peerId, AwareControlKind.CONNECT_REQUEST)
        if (currentLinkIds.isEmpty()) {
            phase = MeshTransportPhase.DISCOVERING
            detail = "Aware peer retry scheduled: $reason"
        }
        publishSnapshot()
    }

    // Fatal path while running: full teardown, receiver removal, security material closed and run
    // job cancelled. The instance cannot start again afterwards.
    private fun haltRunningTransport(code: String, reason: String) {
        checkMainThread()
        if (!running) {
            return
        }
        teardownAwareStack(reason = reason, emitLinkClosures = true)
        running = false
        permanentlyStopped = true
        phase = MeshTransportPhase.ERROR
        detail = reason
        unregisterAvailabilityReceiver()
        securityMaterial.close()
        emitMetadata(MeshTransportEvent.Error(code = code, detail = reason, retrying = false))
        publishSnapshot()
        runJob?.cancel()
    }

    // Verifies and decodes a control record against the config and the security material. A
    // rejection is reported with its reason name in lower case, and the record is discarded.
    private fun parseControl(wire: ByteArray): AwareControlRecord? {
        val parsed = AwareControlCodec.parse(
            wire,
            config,
            AwareControlVerifierAdapter(securityMaterial),
        )
        return when (parsed) {
            is AwareControlParseResult.Accepted -> parsed.record
            is AwareControlParseResult.Rejected -> {
                val reason = parsed.reason.name.lowercase(Locale.ROOT)
                emitDiscoveryRejection("Rejected Aware record: $reason")
                null
            }
        }
    }

    // Encodes and signs a record from this device with its current instance id. Discovery records
    // are built with no target fields given.
    private fun encodedLocalRecord(
        kind: AwareControlKind,
        targetPeerId: String = "",
        targetInstanceId: String = "",
        transactionNonce: String = "",
    ): ByteArray = AwareControlCodec.encode(
        AwareControlRecord(
            kind,
            config.localPeerId,
            config.incidentNamespace,
            AwareTransportConfig.PROTOCOL_VERSION,
            instanceId,
            targetPeerId,
            targetInstanceId,
            transactionNonce,
        ),
        AwareControlSignerAdapter(securityMaterial),
    )

    // Undoes the in-flight state of the attempt that failed, matched by nonce, and sets a retry
    // time CONTROL_RETRY_MILLIS ahead.
    private fun handleControlSendFailure(
        peerId: String,
        kind: AwareControlKind,
        transactionNonce: String,
        failure: RuntimeException,
    ) {
        val retryAt = clock().saturatingAdd(CONTROL_RETRY_MILLIS)
        when (kind) {
            AwareControlKind.DISCOVERY -> Unit

            AwareControlKind.CONNECT_REQUEST -> peers[peerId]?.let { runtime ->
                if (runtime.pendingConnectNonce == transactionNonce) {
                    runtime.controlInFlight = false
                    runtime.pendingConnectNonce = null
                    runtime.retryNotBeforeMillis = retryAt
                }
            }

            AwareControlKind.CONNECT_READY ->
                pendingResponderPeers[peerId]?.let { responder ->
                    if (responder.transactionNonce == transactionNonce) {
                        responder.readyInFlight = false
                        responder.retryNotBeforeMillis = retryAt
                    }
                }
        }
        emitNonCritical(MeshTransportEvent.Error(
            code = "AWARE_CONTROL_SEND_FAILED",
            detail = "Wi-Fi Aware control send failed: ${failure.safeMessage()}",
            retrying = true,
        ))
        publishSnapshot()
    }

    private fun emitDiscoveryRejection(message: String) {
        emitNonCritical(MeshTransportEvent.Error(
            code = "AWARE_DISCOVERY_REJECTED",
            detail = message,
            retrying = false,
        ))
    }

    // Registered once per run, not exported. Each broadcast is posted for the captured run id, so
    // a broadcast arriving after stop does nothing.
    private fun registerAvailabilityReceiver(runId: Long) {
        if (receiverRegistered) {
            return
        }
        val installed = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                postForRun(runId) {
                    evaluateAvailability(runId)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED)
            addAction(WifiAwareManager.ACTION_WIFI_AWARE_RESOURCE_CHANGED)
        }
        appContext.registerReceiver(installed, filter, Context.RECEIVER_NOT_EXPORTED)
        receiver = installed
        receiverRegistered = true
    }

    private fun unregisterAvailabilityReceiver() {
        if (receiverRegistered.not()) {
            return
        }
        receiverRegistered = false
        receiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        receiver = null
    }

    // Rebuilds the whole snapshot from live state. connectingPeerId is the first initiator lease,
    // or failing that the first pending responder, and peers and linked ids are sorted for stable
    // output.
    internal fun publishSnapshot() {
        val acquiring = initiatorLeases.keys.firstOrNull()
            ?: pendingResponderPeers.keys.firstOrNull()
        mutableSnapshot.value = MeshTransportSnapshot(
            phase = phase,
            detail = detail,
            running = running,
            localPeerId = config.localPeerId,
            localIsGroupOwner = false,
            connectingPeerId = acquiring,
            discoveredPeers = peers.values.map { it.publicModel() }
                .sortedBy { it.peerId },
            linkedPeerIds = currentLinkIds.keys.toSortedSet(),
            awaitingBearer = running &&
                (awareSession == null || publishSession == null || subscribeSession == null),
            operatingFrequencyMhz = operatingFrequencyMhz,
            updatedAtMillis = clock(),
        )
    }

    // Used for events whose loss would break consumers' view of links and sends. A full queue
    // while running disconnects every link instead.
    internal fun emitMetadata(event: MeshTransportEvent) {
        if (!eventChannel.trySend(event).isSuccess && running) {
            for (peerId in currentLinkIds.keys.toList()) {
                linkHub?.disconnect(peerId, "Runtime event queue saturated")
            }
        }
    }

    // Best effort: a full queue drops the event.
    internal fun emitNonCritical(event: MeshTransportEvent) {
        eventChannel.trySend(event)
    }

    // Returns the lease only while the stack generation matches and the lease still holds this
    // very callback, so callbacks from a replaced request act on nothing.
    internal fun currentInitiatorLease(
        generation: Long,
        peerId: String,
        callback: ConnectivityManager.NetworkCallback,
    ): InitiatorLease? {
        if (!isActiveStack(activeRunId, generation)) {
            return null
        }
        return initiatorLeases[peerId]?.takeIf { it.callback === callback }
    }

    internal fun isCurrentResponder(
        generation: Long,
        callback: ConnectivityManager.NetworkCallback,
    ): Boolean = isActiveStack(activeRunId, generation) && responderCallback === callback

    // Runs the block later on main, and only if the same run is still active.
    internal fun postForRun(runId: Long, block: () -> Unit) {
        mainHandler.post {
            if (isActiveRun(runId)) {
                block()
            }
        }
    }

    private fun postForHub(runId: Long, generation: Long, hub: TcpLinkHub, block: () -> Unit) {
        postForRun(runId) {
            if (isActiveStack(runId, generation) && linkHub === hub) {
                block()
            }
        }
    }

    private fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
    }

    // Releases the lease and backs the peer off if no link has cancelled the timer within
    // connectTimeoutMillis. The timer re-checks the lease when it fires.
    private fun scheduleInitiatorTimeout(
        runId: Long,
        generation: Long,
        peerId: String,
        callback: ConnectivityManager.NetworkCallback,
    ) {
        val lease = currentInitiatorLease(generation, peerId, callback) ?: return
        lease.timeoutJob?.cancel()
        lease.timeoutJob = runScope?.launch {
            delay(config.connectTimeoutMillis)
            if (currentInitiatorLease(generation, peerId, callback) == null) {
                return@launch
            }
            val reason = "Wi-Fi Aware data-path setup timed out"
            releaseInitiatorLease(peerId, reason)
            markPeerRetry(peerId, reason)
            emitNonCritical(MeshTransportEvent.Error(
                code = "AWARE_CONNECT_TIMEOUT",
                detail = reason,
                retrying = true,
            ))
        }
    }

    // Returns true or false only when the platform can be asked (Android 14 or newer), the
    // permission is granted and the query succeeds, and null otherwise.
    private fun isRequiredAwareChannelUsable(): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return null
        }
        if (
            appContext.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        // Band 1 is the 2.4 GHz band.
        val usableChannels = runCatching {
            wifiManager?.getUsableChannels(1, WifiAvailableChannel.OP_MODE_WIFI_AWARE)
        }.getOrNull() ?: return null
        return usableChannels.any { it.frequencyMhz == AwareTransportConfig.CHANNEL_FREQUENCY_MHZ }
    }

    private fun availableDataPathCount(): Int? =
        runCatching { awareManager?.availableAwareResources?.availableDataPathsCount }.getOrNull()

    // Counts distinct peers across links, leases and pending responders. With A linked and also
    // pending, and B leased, the count is 2.
    private fun reservedPeerCount(): Int =
        (currentLinkIds.keys + initiatorLeases.keys + pendingResponderPeers.keys).toSet().size

    // A null kind removes every pending control for the peer, and a non-null kind removes only
    // that kind.
    private fun removePendingControls(peerId: String, kind: AwareControlKind? = null) {
        val iterator = pendingControls.iterator()
        while (iterator.hasNext()) {
            val pending = iterator.next().value
            if (pending.peerId == peerId && (kind == null || pending.kind == kind)) {
                iterator.remove()
            }
        }
    }

    // A run is active while running is set and the id matches. isActiveStack also requires the
    // stack generation to match.
    private fun isActiveRun(runId: Long): Boolean = running && activeRunId == runId

    internal fun isActiveStack(runId: Long, generation: Long): Boolean =
        isActiveRun(runId) && stackGeneration == generation

    private fun PeerHandle.sameHandle(other: PeerHandle): Boolean =
        this === other || this == other

    // Never returns a non-positive id. After Long.MAX_VALUE is returned, the next call reads
    // Long.MIN_VALUE, resets the counter from Long.MIN_VALUE + 1 to 1 and returns 1.
    internal fun nextRequestId(): Long {
        while (true) {
            val current = requestIds.getAndIncrement()
            if (current > 0L) {
                return current
            }
            requestIds.compareAndSet(current + 1L, 1L)
        }
    }

    private fun nextControlMessageId(): Int {
        val current = nextControlMessageId
        nextControlMessageId = if (current == Int.MAX_VALUE) 1 else current + 1
        return current
    }

    // 16 secure random bytes become 32 lowercase hex characters. A byte 0xA3 (163) yields "a" then
    // "3". The raw bytes are zeroed afterwards.
    private fun newInstanceId(): String {
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        return try {
            buildString(bytes.size * 2) {
                for (value in bytes) {
                    val unsigned = value.toInt() and 0xFF
                    append(HEX[unsigned ushr 4])
                    append(HEX[unsigned and 0x0F])
                }
            }
        } finally {
            bytes.fill(0)
        }
    }

    private fun newTransactionNonce(): String = newInstanceId()

    private fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Aware state must run on main"
        }
    }

    private fun Throwable.safeMessage(): String = message ?: javaClass.simpleName

    private fun Long.nextSequence(): Long = if (this == Long.MAX_VALUE) 1L else this + 1L

    // Clamps to Long.MAX_VALUE instead of overflowing, for a non-negative delta. For example, 1
    // 000 + 5 000 gives 6 000, and Long.MAX_VALUE - 10 plus 5 000 gives Long.MAX_VALUE.
    internal fun Long.saturatingAdd(delta: Long): Long =
        if (this > Long.MAX_VALUE - delta) Long.MAX_VALUE else this + delta

    // Per-peer discovery state: the latest handle and instance, when the peer was last seen, and
    // the one outstanding connect attempt, if any.
    internal data class PeerRuntime(
        val peerId: String,
        var handle: PeerHandle,
        var instanceId: String,
        var lastSeenMillis: Long,
        var retryNotBeforeMillis: Long = 0L,
        var controlInFlight: Boolean = false,
        var pendingConnectNonce: String? = null,
    ) {
        /**
         * The public peer id shown is "aware:" followed by the first 12 characters of the instance
         * id.
         */
        fun publicModel(): TransportPeer = TransportPeer(
            peerId,
            "aware:${instanceId.take(12)}",
            AwareTransportConfig.PROTOCOL_VERSION,
            0,
            lastSeenMillis,
        )
    }

    // Initiator-side data-path attempt. network and dialStarted are set together when the first
    // valid network is dialed.
    internal data class InitiatorLease(
        val peerId: String,
        val peerHandle: PeerHandle,
        val peerInstanceId: String,
        val callback: ConnectivityManager.NetworkCallback,
        var network: Network? = null,
        var dialStarted: Boolean = false,
        var timeoutJob: Job? = null,
    )

    // Responder-side state for a peer's connect request. READY echoes this nonce until the peer
    // links or deadlineMillis passes.
    internal data class PendingResponder(
        val peerHandle: PeerHandle,
        val peerInstanceId: String,
        val transactionNonce: String,
        val createdAtMillis: Long,
        val deadlineMillis: Long,
        var readyInFlight: Boolean = false,
        var retryNotBeforeMillis: Long = 0L,
    )

    // What a pending Aware message concerned, so a send failure can be matched to its peer and
    // attempt.
    internal data class PendingControl(
        val peerId: String,
        val kind: AwareControlKind,
        val transactionNonce: String,
    )

    private companion object {
        /**
         * Backoff used after a failed or lost control message or data-path attempt. Maintenance
         * runs at the same interval.
         */
        const val CONTROL_RETRY_MILLIS = 5_000L
        const val HEX = "0123456789abcdef"
        const val MAINTENANCE_INTERVAL_MILLIS = 5_000L
        const val MATCH_FILTER_TLV_OVERHEAD_BYTES = 4
        const val MAXIMUM_REPLAY_ENTRIES = 512
        const val STACK_RETRY_MILLIS = 2_000L
    }
}
