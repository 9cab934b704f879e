/*
 * Runs a mesh transport over whatever Wi-Fi LAN or phone hotspot the device is on. Start opens a
 * TCP listener through TcpLinkHub, and once that listener reports its port, the transport signs
 * and advertises a service record through LanDiscovery, verifies records from other nodes and
 * dials them via LanDialCoordinator. When nothing is linked or pending, it also dials each Wi-Fi
 * network's IPv4 default gateway on the fixed mesh port without an expected peer id. Hub,
 * discovery, network-monitor and dial callbacks are re-posted to the main thread and dropped
 * unless their run id, hub instance or adapter generation is still current. Events leave through
 * one bounded channel with ordered metadata delivery, and a snapshot StateFlow is republished
 * after each state change; one instance runs at most once, because stop or a failed start marks it
 * permanently stopped.
 */
package org.alvora.app.core.transport.lan

import android.content.Context
import android.content.pm.PackageManager
import android.net.IpPrefix
import android.net.Network
import android.os.Looper
import android.os.SystemClock
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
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
import org.alvora.app.core.transport.MeshLinkProtocol
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportLinkSendResult
import org.alvora.app.core.transport.TransportPeer
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.TransportSendStatus
import org.alvora.app.core.transport.TransportStartResult
import org.alvora.app.core.transport.wifidirect.TcpLinkHub

/**
 * [MeshTransport] over a shared Wi-Fi LAN or phone hotspot.
 *
 * All transport state is read and written on the main thread; link hub and discovery callbacks
 * are posted back to it before they touch any state.
 */
public class LanMeshTransport(
    context: Context,
    internal val config: LanTransportConfig,
    private val securityMaterial: TransportSecurityMaterial,
    // Wall-clock time: peers' lastSeenMillis are read as epoch milliseconds.
    private val clock: () -> Long = CurrentTimeMillis,
    private val discoveryFactory: (Context, LanTransportConfig) -> LanDiscovery = { app, settings ->
        AndroidNsdLanDiscovery(app, settings.serviceType, settings.handshakeTimeoutMillis)
    },
) : MeshTransport {
    // The application context is held for the transport's whole life, so discovery, the network
    // monitor and the multicast lease never retain a shorter-lived caller context.
    private val appContext = requireNotNull(context.applicationContext) {
        "An application Context is required"
    }
    // Serializes start, send and stop; each takes the lock first and then hops to the main thread,
    // so a send cannot run while a stop is tearing the hub down.
    private val lifecycleMutex = Mutex()
    // Starts at 1; nextRequestId skips zero and negative values when this counter wraps.
    private val requestIds = AtomicLong(1L)
    // Backs the public events flow; its capacity also caps how many ordered metadata deliveries
    // may wait in coroutines before handleMetadataOverflow resets links.
    internal val eventChannel = Channel<MeshTransportEvent>(config.eventQueueCapacity)
    private val mutableSnapshot = MutableStateFlow(MeshTransportSnapshot())

    public override val snapshot: StateFlow<MeshTransportSnapshot> = mutableSnapshot.asStateFlow()
    public override val events: Flow<MeshTransportEvent> = eventChannel.receiveAsFlow()

    // Pairs a resolved address with the Network its socket should be created on; a null network
    // makes socketFactory fall back to a plain Socket().
    private data class AddressBinding(val address: InetAddress, val network: Network?)

    // Per-peer state, built either from a verified discovery record or, with record null, from a
    // link the hub authenticated. addresses is keyed by textual host in insertion order and capped
    // at MAX_ADDRESSES_PER_PEER; addressCursor picks which candidate the next dial uses;
    // serviceKeys lists the NSD services currently advertising this peer.
    private data class PeerRuntime(
        var record: LanServiceRecord?,
        var publicPeer: TransportPeer,
        var lastSeenMillis: Long,
        var addressCursor: Int = 0,
        val addresses: LinkedHashMap<String, AddressBinding> = linkedMapOf(),
        val serviceKeys: MutableSet<LanServiceKey> = mutableSetOf(),
    )

    // Backoff bookkeeping for one (network handle, gateway address) key. inFlight blocks a second
    // dial to the same gateway until its failure callback arrives or a link opens.
    private data class GatewayDialState(
        var failures: Int = 0,
        var retryNotBeforeMillis: Long = 0L,
        var inFlight: Boolean = false,
    )

    // Scope and SupervisorJob of the current run; a failing child does not cancel its siblings,
    // and stop cancels and joins the job to end every coroutine of the run.
    private var runScope: CoroutineScope? = null
    private var runJob: Job? = null
    private var maintenanceJob: Job? = null
    private var discoveryRestartJob: Job? = null
    internal var listenerRecoveryJob: Job? = null
    // Last launched ordered metadata delivery; while non-null, frames and peer observations must
    // not be pushed directly onto the channel ahead of it.
    internal var metadataDeliveryTail: Job? = null
    internal var queuedMetadataDeliveries: Int = 0
    private var handlingMetadataOverflow = false

    private var advertisedService: LanAdvertisedService? = null
    private var discovery: LanDiscovery? = null
    // Bumped whenever an adapter is started or discarded; each discovery listener captures the
    // value, and postForDiscovery drops callbacks from any adapter that has since been replaced.
    private var discoveryAdapterGeneration = 0L
    private var multicastLease: WifiMulticastLease? = null
    private var networkMonitor: WifiLanNetworkMonitor? = null
    internal var linkHub: TcpLinkHub? = null
    private var dialCoordinator: LanDialCoordinator? = null

    internal var running = false
    // activeRunId tags every posted callback; runSequence and discoveryEpoch advance through
    // nextSequence, so they wrap to 1 and never return to their initial 0.
    private var activeRunId = 0L
    private var runSequence = 0L
    private var discoveryEpoch = 0L
    private var lastDiscoveryRefreshMillis = 0L
    // Random per run; it is embedded in the signed service record, and its first 16 characters go
    // into the advertised instance name.
    private var instanceId = ""
    // Zero until the current hub reports listening; the hub's onFailure uses this to tell a bind
    // failure, which gets the port fallback, from a failure of a listener that was already up,
    // which gets recovery.
    private var listeningPort = 0
    private var operatingFrequencyMhz = 0
    private var phase = MeshTransportPhase.STOPPED
    private var detail = "Not started"
    private var wifiNetworks: List<WifiLanNetwork> = emptyList()
    // Text fingerprint of the last Wi-Fi network list; a discovery restart happens only when it
    // changes.
    private var networkSignature = ""
    private var discoveryFailureCount = 0

    private val peers = linkedMapOf<String, PeerRuntime>()
    // Last TransportPeer emitted as PeerDiscovered per peer; identical values are not re-sent, and
    // values the channel refused are retried by flushPeerObservations.
    private val deliveredPeerObservations = linkedMapOf<String, TransportPeer>()
    // Reverse index from an NSD service key to the peer it advertised; several keys may point at
    // one peer.
    private val serviceKeyToPeer = linkedMapOf<LanServiceKey, String>()
    // At most one in-flight discovery dial per peer; failure callbacks are honoured only while
    // their token is still the one stored here.
    private val pendingDialTokens = linkedMapOf<String, LanDialToken>()
    // The link id treated as current for each peer; ready and close callbacks carrying any other
    // id are ignored.
    internal val currentLinkIds = linkedMapOf<String, Long>()
    private val gatewayDialStates = linkedMapOf<String, GatewayDialState>()
    // The fallback from the configured port to a system-chosen port is tried at most once per run.
    internal var listenerFallbackAttempted = false
    private var listenerFailureCount = 0
    internal var fullDiscoveryRestartRequired = false

    // Set by stop and by every failed start; once set, start is always rejected.
    private var permanentlyStopped = false

    // Main.immediate skips a redispatch when the caller is already on the main thread.
    public override suspend fun start(): TransportStartResult = lifecycleMutex.withLock {
        withContext(Dispatchers.Main.immediate) {
            startOnMain()
        }
    }

    public override suspend fun send(
        peerId: String,
        frame: ByteArray,
    ): TransportEnqueueResult {
        // Validation and the defensive copy happen before taking the lock, so bad input is
        // rejected without waiting on lifecycle work; e.g. an empty frame or one above
        // maximumFrameBytes.
        val safePeerId = peerId.trim()
        if (safePeerId.isEmpty()) return TransportEnqueueResult.Rejected("peerId is required")
        if (frame.isEmpty() || frame.size > config.maximumFrameBytes) {
            return TransportEnqueueResult.Rejected("Frame size is out of range")
        }
        // Copied so the caller can reuse or mutate its array after send returns without changing
        // the queued bytes.
        val safeFrame = frame.copyOf()
        return lifecycleMutex.withLock {
            withContext(Dispatchers.Main.immediate) {
                if (!running) return@withContext TransportEnqueueResult.Rejected("Transport is not running")
                // Only a link already recorded by handleLinkReady is used; this method never
                // dials, so sending to a discovered but unlinked peer is rejected.
                val link = currentLinkIds[safePeerId]
                    ?: return@withContext TransportEnqueueResult.Rejected("Peer link is not currently open")
                val requestId = nextRequestId()
                val result = checkNotNull(linkHub).send(safePeerId, link, requestId, safeFrame)
                // The request id is returned only when the hub accepts the frame; its final
                // ACKNOWLEDGED or FAILED outcome arrives later as SendStatusChanged from
                // handleSendResult.
                when (result) {
                    TransportLinkSendResult.ACCEPTED -> TransportEnqueueResult.Queued(requestId)
                    TransportLinkSendResult.SATURATED -> TransportEnqueueResult.Rejected("Peer link queue is full")
                    TransportLinkSendResult.CLOSED -> TransportEnqueueResult.Rejected("Peer link closed")
                }
            }
        }
    }

    // Teardown runs on the main thread, then the run's job is cancelled and joined, so
    // maintenance, retries, metadata deliveries and posted callbacks have all finished before stop
    // returns; the job is null when no run remains.
    public override suspend fun stop(): Unit = lifecycleMutex.withLock {
        val job = withContext(Dispatchers.Main.immediate) {
            stopOnMain()
        }
        job?.cancelAndJoin()
    }

    internal fun startOnMain(): TransportStartResult {
        checkMainThread()
        // Checked before permanentlyStopped, so a second start on a live instance reports
        // AlreadyRunning rather than a rejection.
        if (running) return TransportStartResult.AlreadyRunning
        if (permanentlyStopped) {
            return rejectStart("TRANSPORT_CLOSED", "This transport instance has been stopped")
        }

        val hasWifi = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
        // A device without Wi-Fi can never run this transport, so the instance is closed for good
        // and its security material released at once.
        if (!hasWifi) {
            permanentlyStopped = true
            securityMaterial.close()
            return rejectStart("WIFI_UNSUPPORTED", "Wi-Fi is not supported on this device")
        }

        // Every callback created below captures this runId; any that fire after stop or a later
        // run see isActiveRun fail and do nothing.
        runSequence = nextSequence(runSequence)
        activeRunId = runSequence
        val runId = activeRunId
        val job = SupervisorJob()
        runJob = job
        // Coroutines of the run dispatch on the main thread, so they may read and write transport
        // state directly.
        runScope = CoroutineScope(job + Dispatchers.Main.immediate)

        // Per-run state is reset before any component starts, so the first callbacks find empty
        // maps and a fresh discovery epoch.
        running = true
        metadataDeliveryTail = null
        queuedMetadataDeliveries = 0
        handlingMetadataOverflow = false
        phase = MeshTransportPhase.STARTING
        detail = "Starting secure Wi-Fi LAN listener"
        instanceId = newInstanceId()
        discoveryEpoch = nextSequence(discoveryEpoch)
        // The coordinator is created for this run and starts at the run's first discovery epoch.
        dialCoordinator = LanDialCoordinator(config).also {
            it.beginDiscoveryEpoch(discoveryEpoch)
        }
        peers.clear()
        deliveredPeerObservations.clear()
        serviceKeyToPeer.clear()
        pendingDialTokens.clear()
        currentLinkIds.clear()
        gatewayDialStates.clear()
        listenerFallbackAttempted = false
        listenerFailureCount = 0
        fullDiscoveryRestartRequired = false
        publishSnapshot()

        try {
            // Components start in this order: the multicast lease, then the network monitor, then
            // the hub. Started is returned before the listener is up; discovery begins only when
            // onListening reaches handleListening.
            multicastLease = WifiMulticastLease(appContext)
            networkMonitor = WifiLanNetworkMonitor(appContext) { networks ->
                postForRun(runId) { handleWifiNetworks(runId, networks) }
            }.also { it.start() }
            val hub = createLinkHub(runId)
            linkHub = hub
            hub.startListening(config.listenPort)
            maintenanceJob = runScope?.launch { maintenanceLoop(runId) }
            return TransportStartResult.Started
        } catch (error: SecurityException) {
            cleanupFailedStart()
            return rejectStart(
                "LAN_PERMISSION_DENIED",
                "Wi-Fi LAN access denied: ${safeMessage(error)}",
            )
        } catch (error: RuntimeException) {
            cleanupFailedStart()
            return rejectStart(
                "LAN_START_FAILED",
                "Wi-Fi LAN start failed: ${safeMessage(error)}",
            )
        }
    }

    internal fun stopOnMain(): Job? {
        checkMainThread()
        // A repeated stop hands back whatever job is still stored (null after the first stop), so
        // the caller's cancelAndJoin is harmless and teardown is not repeated.
        if (permanentlyStopped) {
            return runJob.also {
                runJob = null
            }
        }
        // Flags are cleared before components are closed, so callbacks posted during teardown fail
        // isActiveRun and are dropped.
        permanentlyStopped = true
        running = false
        phase = MeshTransportPhase.STOPPED
        detail = "Mesh is off"

        discoveryRestartJob?.cancel()
        discoveryRestartJob = null
        listenerRecoveryJob?.cancel()
        listenerRecoveryJob = null
        maintenanceJob?.cancel()
        maintenanceJob = null

        // Each close is wrapped in runCatching so one failing component cannot skip releasing the
        // rest, including the security material after the hub.
        runCatching { discovery?.stop() }
        discovery = null
        advertisedService = null

        runCatching { networkMonitor?.close() }
        networkMonitor = null
        runCatching { multicastLease?.close() }
        multicastLease = null
        runCatching { linkHub?.close() }
        linkHub = null
        securityMaterial.close()

        dialCoordinator = null
        pendingDialTokens.clear()
        currentLinkIds.clear()
        peers.clear()
        deliveredPeerObservations.clear()
        serviceKeyToPeer.clear()
        gatewayDialStates.clear()
        wifiNetworks = emptyList()
        listeningPort = 0
        operatingFrequencyMhz = 0
        publishSnapshot()

        // Nulling runScope stops postForRun and enqueueMetadata from launching new work; the
        // returned job is cancelled and joined by stop outside the main-thread block.
        val stoppedJob = runJob
        runJob = null
        runScope = null
        metadataDeliveryTail = null
        queuedMetadataDeliveries = 0
        handlingMetadataOverflow = false
        return stoppedJob
    }

    // Releases whatever the failed start had opened and marks the instance unusable; rejectStart
    // then publishes the ERROR snapshot.
    private fun cleanupFailedStart() {
        checkMainThread()
        running = false
        runCatching { discovery?.stop() }
        discovery = null
        advertisedService = null
        runCatching { networkMonitor?.close() }
        networkMonitor = null
        runCatching { multicastLease?.close() }
        multicastLease = null
        runCatching { linkHub?.close() }
        linkHub = null
        runJob?.cancel()
        runJob = null
        runScope = null
        permanentlyStopped = true
        securityMaterial.close()
    }

    internal fun createLinkHub(runId: Long): TcpLinkHub {
        // lateinit so the listener can refer to the hub it belongs to; postForHub drops any
        // callback whose hub is no longer linkHub, which covers fallback and recovery hubs
        // replacing this one.
        lateinit var hub: TcpLinkHub
        val listener =
            object : TcpLinkHub.Listener {
                override fun onListening(port: Int) {
                    postForHub(runId, hub) { handleListening(runId, port) }
                }

                override fun onLinkReady(
                    remotePeerId: String,
                    linkId: Long,
                ) {
                    postForHub(runId, hub) { handleLinkReady(remotePeerId, linkId) }
                }

                override fun onFrame(
                    remotePeerId: String,
                    frame: ByteArray,
                ) {
                    postForHub(runId, hub) { handleFrame(remotePeerId, frame) }
                }

                override fun onSendResult(
                    remotePeerId: String,
                    requestId: Long,
                    acknowledged: Boolean,
                    detail: String,
                ) {
                    postForHub(runId, hub) {
                        handleSendResult(remotePeerId, requestId, acknowledged, detail)
                    }
                }

                override fun onLinkClosed(
                    remotePeerId: String?,
                    linkId: Long,
                    detail: String,
                ) {
                    postForHub(runId, hub) { handleLinkClosed(remotePeerId, linkId, detail) }
                }

                override fun onPeerRejected(
                    remotePeerId: String,
                    detail: String,
                ) {
                    postForHub(runId, hub) {
                        emitNonCritical(MeshTransportEvent.Error("LAN_PEER_REJECTED", detail, false))
                    }
                }

                // listeningPort 0 means this hub never reported listening (a bind failure), so the
                // port fallback applies; otherwise a listener that had been up has died and is
                // rebuilt with backoff.
                override fun onFailure(detail: String) {
                    postForHub(runId, hub) {
                        if (listeningPort == 0) {
                            retryListenerOnEphemeralPort(runId, hub, detail)
                        } else {
                            scheduleTcpListenerRecovery(runId, hub, detail)
                        }
                    }
                }
            }
        // parentScope uses requireNotNull(runScope), so a hub can only be created while a run
        // scope exists.
        hub = TcpLinkHub(
            localIdentity = LinkHandshakeIdentity(
                peerId = config.localPeerId,
                incidentNamespace = config.incidentNamespace,
                protocolVersion = config.protocolVersion,
            ),
            securityMaterial = securityMaterial,
            maximumFrameBytes = config.maximumFrameBytes,
            outgoingQueueCapacity = config.outgoingQueueCapacity,
            handshakeTimeoutMillis = config.handshakeTimeoutMillis,
            acknowledgementTimeoutMillis = config.acknowledgementTimeoutMillis,
            heartbeatIntervalMillis = config.heartbeatIntervalMillis,
            heartbeatTimeoutMillis = config.heartbeatTimeoutMillis,
            parentScope = requireNotNull(runScope),
            isPeerAllowed = { peerId ->
                peerId != config.localPeerId &&
                    runCatching {
                        MeshLinkProtocol.requireValidToken(peerId, "peerId", MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES)
                    }.isSuccess
            },
            listener = listener,
        )
        return hub
    }

    private fun retryListenerOnEphemeralPort(
        runId: Long,
        failedHub: TcpLinkHub,
        failureDetail: String,
    ) {
        checkMainThread()
        // Ignores failures from a hub already replaced or from an ended run.
        if (!isActiveRun(runId) || linkHub !== failedHub) return
        // Only one fallback, and only when a fixed port was configured. The new hub listens on
        // port 0, and handleListening puts the real port into the signed record, so peers reach it
        // only through NSD.
        if (!listenerFallbackAttempted && config.listenPort != 0) {
            listenerFallbackAttempted = true
            failedHub.close()
            val fallbackHub = createLinkHub(runId)
            linkHub = fallbackHub
            phase = MeshTransportPhase.STARTING
            detail = "Fixed LAN port unavailable; retrying an NSD-only listener"
            publishSnapshot()
            fallbackHub.startListening(0)
            return
        }
        // The fallback was already used, or the configured port was 0 to begin with: the transport
        // stays in ERROR with no further listener retry.
        phase = MeshTransportPhase.ERROR
        detail = failureDetail
        emitNonCritical(MeshTransportEvent.Error("LAN_LISTENER_FAILED", failureDetail, false))
        publishSnapshot()
    }

    private fun scheduleTcpListenerRecovery(
        runId: Long,
        failedHub: TcpLinkHub,
        failureDetail: String,
    ) {
        checkMainThread()
        if (!isActiveRun(runId) || linkHub !== failedHub) return
        // Only one recovery runs at a time; failures arriving meanwhile are ignored.
        if (listenerRecoveryJob?.isActive == true) return
        val scope = runScope ?: return

        val now = clock()
        // Every current link is treated as closed: the coordinator is told and a LinkClosed event
        // is queued in order for each one.
        val previousLinks = currentLinkIds.toMap()
        currentLinkIds.clear()
        for ((peerId, linkId) in previousLinks) {
            dialCoordinator?.onLinkClosed(peerId, linkId, now)
            enqueueMetadata(
                MeshTransportEvent.LinkClosed(
                    peerId,
                    linkId,
                    "TCP listener recovery: $failureDetail",
                ),
            )
        }
        // The generation is bumped before the old adapter is stopped, so its onStopped callback is
        // ignored instead of scheduling a discovery restart.
        discoveryAdapterGeneration = nextSequence(discoveryAdapterGeneration)
        val liveDiscovery = discovery
        discovery = null
        advertisedService = null
        liveDiscovery?.stop()
        failedHub.close()
        linkHub = null
        listeningPort = 0
        // A new epoch makes the coordinator cancel its dials; remove(peerId, token) only drops
        // entries still holding the cancelled token.
        discoveryEpoch = nextSequence(discoveryEpoch)
        val cancelledDials = dialCoordinator
            ?.beginDiscoveryEpoch(discoveryEpoch)
            ?.cancelledDials
            .orEmpty()
        for (cancelled in cancelledDials) {
            pendingDialTokens.remove(cancelled.peerId, cancelled)
        }
        // Backoff uses the failure count before it is incremented, so the first recovery waits for
        // attempt 0. The counter saturates at Int.MAX_VALUE and handleListening resets it to 0.
        val retryDelay = LanDialPolicy.retryDelayMillis(
            failureAttempt = listenerFailureCount,
            initialBackoffMillis = config.initialBackoffMillis,
            maximumBackoffMillis = config.maximumBackoffMillis,
            stableKey = "${config.localPeerId}|tcp-listener",
        )
        if (listenerFailureCount < Int.MAX_VALUE) listenerFailureCount += 1

        phase = MeshTransportPhase.BACKOFF
        detail = "TCP listener stopped; reopening securely"
        emitNonCritical(
            MeshTransportEvent.Error(
                code = "LAN_TCP_LISTENER_RECOVERY",
                detail = failureDetail,
                retrying = true,
            ),
        )
        publishSnapshot()
        listenerRecoveryJob = scope.launch {
            delay(retryDelay)
            // Gives up if the run ended or another hub was installed while waiting.
            if (!isActiveRun(runId) || linkHub != null) return@launch
            // Reopen the listener on the configured port; the listening callback restarts discovery.
            val hub = createLinkHub(runId)
            linkHub = hub
            hub.startListening(config.listenPort)
        }
    }

    private fun handleListening(runId: Long, port: Int) {
        checkMainThread()
        if (!isActiveRun(runId)) return
        // Resetting listenerFailureCount here makes the next recovery start again from the initial
        // backoff.
        listeningPort = port
        listenerFailureCount = 0
        phase = MeshTransportPhase.NETWORK_READY
        detail = "Secure TCP listener ready; starting LAN discovery"
        publishSnapshot()
        try {
            // The record carries the port actually bound, which may be a fallback port, plus this
            // run's instanceId, and is signed with the security material.
            val record = LanServiceRecord(
                peerId = config.localPeerId,
                incidentNamespace = config.incidentNamespace,
                protocolVersion = config.protocolVersion,
                listenPort = port,
                instanceId = instanceId,
            )
            val attributes = LanServiceRecordCodec.encode(record, securityMaterial::signDiscovery)
            val service = LanAdvertisedService(
                instanceName = "AlvoRa-${instanceId.take(16)}",
                serviceType = config.serviceType,
                port = port,
                attributes = attributes,
            )
            advertisedService = service
            startDiscoveryLifecycle(runId, service)
            // Counts the periodic refresh interval in maintenanceLoop from this moment.
            lastDiscoveryRefreshMillis = clock()
            phase = MeshTransportPhase.DISCOVERING
            detail = if (wifiNetworks.isEmpty()) {
                waitingForLanDetail()
            } else {
                "Discovering AlvoRa nodes on this Wi-Fi LAN"
            }
            publishSnapshot()
        } catch (error: RuntimeException) {
            handleDiscoveryFailure(
                LanDiscoveryFailure(
                    LanDiscoveryOperation.REGISTRATION,
                    androidErrorCode = null,
                    recoverable = true,
                    detail = "NSD start failed: ${safeMessage(error)}",
                ),
            )
        }
    }

    private fun startDiscoveryLifecycle(runId: Long, service: LanAdvertisedService) {
        checkMainThread()
        val adapter = discoveryFactory(appContext, config)
        // The generation is bumped before the adapter starts, so its listener captures the new
        // value and callbacks from earlier adapters are filtered out.
        discoveryAdapterGeneration = nextSequence(discoveryAdapterGeneration)
        val adapterGeneration = discoveryAdapterGeneration
        discovery = adapter
        adapter.start(service, createDiscoveryListener(runId, adapterGeneration))
    }

    private fun createDiscoveryListener(
        runId: Long,
        adapterGeneration: Long,
    ): LanDiscovery.Listener = object : LanDiscovery.Listener {
        // Registration and discovery start reset discoveryFailureCount, so the next restart begins
        // from the initial backoff; the phase moves only while no link exists, so LINKED is kept.
        override fun onLocalServiceRegistered(service: LanAdvertisedService) {
            postForDiscovery(runId, adapterGeneration) {
                discoveryFailureCount = 0
                if (currentLinkIds.isEmpty()) {
                    phase = MeshTransportPhase.DISCOVERING
                    detail = if (wifiNetworks.isEmpty()) waitingForLanDetail() else {
                        "LAN listener advertised; looking for nodes"
                    }
                }
                publishSnapshot()
            }
        }

        override fun onDiscoveryStarted(serviceType: String) {
            postForDiscovery(runId, adapterGeneration) {
                discoveryFailureCount = 0
                lastDiscoveryRefreshMillis = clock()
                if (currentLinkIds.isEmpty()) {
                    phase = MeshTransportPhase.DISCOVERING
                    detail = if (wifiNetworks.isEmpty()) {
                        waitingForLanDetail()
                    } else {
                        "Looking for AlvoRa nodes on this Wi-Fi LAN"
                    }
                }
                publishSnapshot()
            }
        }

        override fun onServiceFound(service: LanResolvedService) {
            postForDiscovery(runId, adapterGeneration) { handleResolvedService(service) }
        }

        override fun onServiceUpdated(
            previous: LanResolvedService,
            current: LanResolvedService,
        ) {
            // An update is handled exactly like a fresh find, using only the current resolution.
            postForDiscovery(runId, adapterGeneration) { handleResolvedService(current) }
        }

        override fun onServiceLost(key: LanServiceKey) {
            postForDiscovery(runId, adapterGeneration) { handleServiceLost(key) }
        }

        override fun onFailure(failure: LanDiscoveryFailure) {
            postForDiscovery(runId, adapterGeneration) { handleDiscoveryFailure(failure) }
        }

        // Schedules a lightweight restart that reuses the adapter through restart(); skipped when
        // the run is over or a restart is already pending.
        override fun onStopped() {
            postForDiscovery(runId, adapterGeneration) {
                if (!running || discoveryRestartJob?.isActive == true) return@postForDiscovery
                scheduleDiscoveryRestart(
                    reason = "LAN discovery stopped",
                    fullLifecycle = false,
                )
            }
        }
    }

    // Pipeline: decode TXT attributes as UTF-8, parse and verify the signed record against config
    // and the resolved port, filter addresses, ask the coordinator to accept the endpoint, update
    // peer state, emit the observation and try dials.
    private fun handleResolvedService(service: LanResolvedService) {
        checkMainThread()
        if (!running) return
        val attributes = service.utf8AttributesOrNull()
        if (attributes == null) {
            emitMalformedDiscovery("NSD TXT contains malformed UTF-8")
            return
        }
        when (val parsed = LanServiceRecordCodec.parse(
            attributes = attributes,
            config = config,
            resolvedServicePort = service.port,
            verifier = securityMaterial::verifyDiscovery,
        )) {
            is LanServiceRecordParseResult.Accepted -> {
                val record = parsed.record
                val addresses = service.addresses.asSequence()
                    .filterNot { address ->
                        address.isAnyLocalAddress || address.isLoopbackAddress || address.isMulticastAddress
                    }
                    .distinctBy(::addressText)
                    .sortedWith(compareBy(::addressPreference, ::addressText))
                    .take(MAX_ADDRESSES_PER_PEER)
                    .toList()
                // A record with no usable address is ignored without an event.
                if (addresses.isEmpty()) return
                val now = clock()
                val endpoint = LanPeerEndpoint(
                    peerId = record.peerId,
                    incidentNamespace = record.incidentNamespace,
                    protocolVersion = record.protocolVersion,
                    instanceId = record.instanceId,
                    hostAddress = addressText(addresses.first()),
                    additionalAddresses = addresses.drop(1).map(::addressText),
                    port = record.listenPort,
                    observedAtMillis = now,
                    discoveryEpoch = discoveryEpoch,
                )
                // Any other coordinator result, or a missing coordinator (null is not in the set),
                // ends handling here with peer maps untouched.
                val observation = dialCoordinator?.observe(endpoint)
                if (observation !in setOf(
                        LanPeerObservationResult.ADDED,
                        LanPeerObservationResult.REFRESHED,
                        LanPeerObservationResult.REPLACED_NEW_EPOCH,
                    )
                ) {
                    return
                }

                // When a service key moves from one peer id to another, it is removed from the old
                // peer's key set so that peer can later be forgotten.
                val previousPeer = serviceKeyToPeer.put(service.key, record.peerId)
                if (previousPeer != null && previousPeer != record.peerId) {
                    peers[previousPeer]?.serviceKeys?.remove(service.key)
                }
                val runtime = peers.getOrPut(record.peerId) {
                    PeerRuntime(
                        record = record,
                        publicPeer = TransportPeer(
                            peerId = record.peerId,
                            deviceAddress = endpoint.hostAddress,
                            protocolVersion = record.protocolVersion,
                            tcpPort = record.listenPort,
                            lastSeenMillis = now,
                        ),
                        lastSeenMillis = now,
                    )
                }
                // Fresh addresses come first, each with its chosen network; older known addresses
                // fill the remaining slots up to 16. For example, 3 new plus 15 different old ones
                // keep the 3 new and the first 13 old.
                val merged = linkedMapOf<String, AddressBinding>()
                addresses.forEach { address ->
                    merged[addressText(address)] = AddressBinding(
                        address,
                        selectWifiNetwork(service.network, address),
                    )
                }
                runtime.addresses.forEach { (host, binding) ->
                    if (merged.size < MAX_ADDRESSES_PER_PEER) merged.putIfAbsent(host, binding)
                }
                runtime.addresses.clear()
                runtime.addresses.putAll(merged)
                runtime.record = record
                runtime.lastSeenMillis = now
                runtime.serviceKeys += service.key
                // The public view always advertises the most preferred fresh address;
                // deliverPeerObservation emits it only when it differs from the last value
                // delivered.
                runtime.publicPeer = TransportPeer(
                    peerId = record.peerId,
                    deviceAddress = endpoint.hostAddress,
                    protocolVersion = record.protocolVersion,
                    tcpPort = record.listenPort,
                    lastSeenMillis = now,
                )
                deliverPeerObservation(runtime)
                discoveryFailureCount = 0
                detail = if (record.peerId in currentLinkIds) {
                    "Authenticated LAN link active"
                } else {
                    "Found ${peers.size} LAN node(s); opening secure link"
                }
                maybeStartPeerDials()
                publishSnapshot()
            }

            is LanServiceRecordParseResult.Rejected -> {
                // Only malformed, oversized or badly signed records produce an error event; other
                // rejection reasons are dropped silently.
                if (
                    parsed.reason == LanServiceRecordRejection.MALFORMED ||
                    parsed.reason == LanServiceRecordRejection.OVERSIZED ||
                    parsed.reason == LanServiceRecordRejection.INVALID_SIGNATURE
                ) {
                    emitMalformedDiscovery("Rejected unauthenticated LAN advertisement")
                }
            }
        }
    }

    private fun handleServiceLost(key: LanServiceKey) {
        checkMainThread()
        // Unknown keys are ignored. The peer itself stays in peers until maintenanceLoop expires
        // it.
        val peerId = serviceKeyToPeer.remove(key) ?: return
        val runtime = peers[peerId]
        runtime?.serviceKeys?.remove(key)
        // Once no service advertises the peer and it has no current link, the coordinator forgets
        // it, and a pending dial token is removed only if it is the one returned.
        if (runtime != null && runtime.serviceKeys.isEmpty() && peerId !in currentLinkIds) {
            dialCoordinator?.forgetUnlinkedPeer(peerId)?.let {
                pendingDialTokens.remove(peerId, it)
            }
        }
        publishSnapshot()
    }

    private fun handleDiscoveryFailure(failure: LanDiscoveryFailure) {
        checkMainThread()
        if (!running) return
        // For example, detail "busy" with Android code 3 becomes "busy (Android NSD error 3)"
        // under code LAN_NSD_REGISTRATION.
        val eventDetail = buildString {
            append(failure.detail)
            failure.androidErrorCode?.let { append(" (Android NSD error ").append(it).append(')') }
        }
        emitNonCritical(
            MeshTransportEvent.Error(
                code = "LAN_NSD_${failure.operation.name}",
                detail = eventDetail,
                retrying = failure.recoverable,
            ),
        )
        // Branches are tried in order. A recoverable registration failure gets a full restart; an
        // unrecoverable one shows NETWORK_READY only when unlinked. Other recoverable failures
        // only update detail, and other unrecoverable ones show NETWORK_READY only when unlinked;
        // with links present, just the event remains.
        when {
            failure.operation == LanDiscoveryOperation.REGISTRATION && failure.recoverable -> {
                scheduleDiscoveryRestart(eventDetail, fullLifecycle = true)
            }

            failure.operation == LanDiscoveryOperation.REGISTRATION && currentLinkIds.isEmpty() -> {
                phase = MeshTransportPhase.NETWORK_READY
                detail = "Secure listener ready; LAN advertisement unavailable"
                publishSnapshot()
            }

            failure.recoverable -> {
                detail = "LAN discovery is recovering; secure links remain active"
                publishSnapshot()
            }

            currentLinkIds.isEmpty() -> {
                phase = MeshTransportPhase.NETWORK_READY
                detail = "Secure listener ready; LAN discovery unavailable"
                publishSnapshot()
            }
        }
    }

    private fun scheduleDiscoveryRestart(reason: String, fullLifecycle: Boolean = false) {
        checkMainThread()
        if (!running) return
        // The full-lifecycle request is ORed in before the pending-job check, so a retry already
        // waiting is upgraded to a full restart instead of being lost.
        fullDiscoveryRestartRequired = fullDiscoveryRestartRequired || fullLifecycle
        if (discoveryRestartJob?.isActive == true) return
        val scope = runScope ?: return
        val runId = activeRunId
        // The delay is based on the failure count before incrementing, so consecutive failures
        // back off further until a discovery callback resets the count.
        val delayMillis = LanDialPolicy.retryDelayMillis(
            failureAttempt = discoveryFailureCount,
            initialBackoffMillis = config.initialBackoffMillis,
            maximumBackoffMillis = config.maximumBackoffMillis,
            stableKey = "${config.localPeerId}|nsd",
        )
        if (discoveryFailureCount < Int.MAX_VALUE) discoveryFailureCount += 1
        // With links open, the phase stays LINKED and only detail reports the retry.
        if (currentLinkIds.isEmpty()) phase = MeshTransportPhase.BACKOFF
        detail = "$reason; retrying LAN discovery"
        publishSnapshot()
        discoveryRestartJob = scope.launch {
            delay(delayMillis)
            if (!isActiveRun(runId)) return@launch
            // The flag is read and cleared when the delay ends, so any full-lifecycle request made
            // during the wait is honoured.
            val replaceLifecycle = fullDiscoveryRestartRequired
            fullDiscoveryRestartRequired = false
            restartDiscovery("scheduled retry", replaceLifecycle)
        }
    }

    internal fun restartDiscovery(reason: String, fullLifecycle: Boolean = false) {
        checkMainThread()
        // Cleared first because this is also called from inside the scheduled job itself.
        discoveryRestartJob = null
        if (!running) return
        // A full lifecycle is needed when asked for or when no adapter exists; without an
        // advertisement, as after listener recovery, there is nothing to register until
        // handleListening runs again.
        val requiresLifecycle = fullLifecycle || discovery == null
        if (requiresLifecycle && advertisedService == null) {
            phase = MeshTransportPhase.NETWORK_READY
            detail = "Secure listener ready; waiting to restart LAN advertisement"
            publishSnapshot()
            return
        }

        // A new epoch cancels the coordinator's dials, and all service-key links are cleared
        // because the restarted discovery reports services afresh; known peers and their addresses
        // are kept.
        discoveryEpoch = nextSequence(discoveryEpoch)
        val cancelledDials = dialCoordinator
            ?.beginDiscoveryEpoch(discoveryEpoch)
            ?.cancelledDials
            .orEmpty()
        for (cancelled in cancelledDials) pendingDialTokens.remove(cancelled.peerId, cancelled)
        serviceKeyToPeer.clear()
        peers.values.forEach { runtime -> runtime.serviceKeys.clear() }
        lastDiscoveryRefreshMillis = clock()
        val restartFailure = runCatching {
            if (requiresLifecycle) {
                val advertisement = requireNotNull(advertisedService)
                val oldDiscovery = discovery
                // Bumping the generation before stopping the old adapter makes its onStopped and
                // later callbacks no-ops.
                discoveryAdapterGeneration = nextSequence(discoveryAdapterGeneration)
                discovery = null
                oldDiscovery?.stop()
                startDiscoveryLifecycle(activeRunId, advertisement)
            } else {
                discovery?.restart()
            }
        }.exceptionOrNull()
        // A restart that throws schedules another attempt with a full lifecycle and backoff.
        restartFailure?.let { error ->
            scheduleDiscoveryRestart("NSD restart failed: ${safeMessage(error)}", fullLifecycle = true)
            return
        }
        if (currentLinkIds.isEmpty()) {
            phase = MeshTransportPhase.DISCOVERING
        }
        detail = "Refreshing LAN discovery ($reason)"
        publishSnapshot()
    }

    private fun maybeStartPeerDials() {
        checkMainThread()
        if (!running) return
        val coordinator = dialCoordinator ?: return
        val hub = linkHub ?: return
        // Drains every dial the coordinator is ready to hand out right now, stopping when nextDial
        // returns null.
        while (true) {
            val request = coordinator.nextDial(clock()) ?: return
            val runtime = peers[request.token.peerId]
            // Candidates are the endpoint's addresses that are still in the peer's address map, in
            // endpoint order.
            val candidates = runtime?.let { current ->
                request.endpoint.addressCandidates.mapNotNull(current.addresses::get)
            }.orEmpty()
            // A request for a peer no longer known, or with no bound address, is reported failed
            // to the coordinator and the loop moves on.
            if (runtime == null || candidates.isEmpty()) {
                coordinator.onDialFailed(request.token, clock())
                continue
            }

            // Rotates through candidates using the cursor; for example, cursor 5 with 2 candidates
            // picks index 1.
            val binding = candidates[Math.floorMod(runtime.addressCursor, candidates.size)]
            // Recorded before dialing so both the asynchronous failure callback and the
            // synchronous catch below can match this token.
            pendingDialTokens[request.token.peerId] = request.token
            phase = MeshTransportPhase.CONNECTING
            detail = "Authenticating LAN link to ${request.token.peerId}"
            val runId = activeRunId
            try {
                hub.dial(
                    remoteAddress = binding.address,
                    expectedRemotePeerId = request.token.peerId,
                    port = request.endpoint.port,
                    timeoutMillis = config.connectTimeoutMillis,
                    socketFactory = socketFactory(binding.network),
                ) { failure ->
                    postForRun(runId) { handlePeerDialFailure(request.token, failure) }
                }
            } catch (error: RuntimeException) {
                handlePeerDialFailure(request.token, safeMessage(error))
            }
        }
    }

    private fun handlePeerDialFailure(token: LanDialToken, failure: String) {
        checkMainThread()
        // Stale failures, whose token was replaced or already cleared by handleLinkReady, are
        // ignored.
        if (pendingDialTokens[token.peerId] != token) return
        pendingDialTokens.remove(token.peerId)
        dialCoordinator?.onDialFailed(token, clock())
        // Advances the cursor so the next dial to this peer tries its next address, wrapping to 0
        // at Int.MAX_VALUE.
        peers[token.peerId]?.let { runtime ->
            runtime.addressCursor = if (runtime.addressCursor == Int.MAX_VALUE) 0 else runtime.addressCursor + 1
        }
        if (currentLinkIds.isEmpty()) {
            phase = MeshTransportPhase.DISCOVERING
            detail = "LAN link retry scheduled: $failure"
        }
        publishSnapshot()
    }

    private fun handleLinkReady(peerId: String, linkId: Long) {
        checkMainThread()
        if (!running) return
        val hub = linkHub ?: return
        val previous = currentLinkIds[peerId]
        // A repeated ready for the current link is a no-op. A new link id for an already linked
        // peer replaces the old one and is not counted against the limit.
        if (previous == linkId) return
        // A new peer beyond maximumConcurrentLinks is disconnected, and any pending dial to it is
        // reported failed so the coordinator can reschedule.
        if (previous == null && currentLinkIds.size >= config.maximumConcurrentLinks) {
            pendingDialTokens.remove(peerId)?.let { dialCoordinator?.onDialFailed(it, clock()) }
            hub.disconnect(peerId, "Maximum concurrent LAN links reached")
            return
        }

        val registration = dialCoordinator?.onCurrentAuthenticatedLinkOpened(
            peerId = peerId,
            linkId = linkId,
            callbackEpoch = discoveryEpoch,
        )
        if (registration?.disposition == LanLinkDisposition.REJECTED_MAX_LINKS) {
            // The coordinator can also refuse the link for its own limit; it is handled the same
            // way.
            pendingDialTokens.remove(peerId)?.let { dialCoordinator?.onDialFailed(it, clock()) }
            hub.disconnect(peerId, "Maximum concurrent LAN links reached")
            return
        }

        pendingDialTokens.remove(peerId)
        currentLinkIds[peerId] = linkId
        // With a link open, every gateway state is cleared and pushed out by maximumBackoffMillis;
        // gateway dialing only resumes once all links are gone.
        gatewayDialStates.values.forEach {
            it.inFlight = false
            it.failures = 0
            it.retryNotBeforeMillis = saturatingAdd(clock(), config.maximumBackoffMillis)
        }
        val now = clock()
        // Peers reached through inbound or gateway links have no discovery record, so a
        // placeholder runtime is created; its observation is delivered at once.
        val runtime = peers.getOrPut(peerId) {
            PeerRuntime(
                record = null,
                publicPeer = TransportPeer(
                    peerId = peerId,
                    deviceAddress = "authenticated-lan-link",
                    protocolVersion = config.protocolVersion,
                    tcpPort = MeshLinkProtocol.TCP_PORT,
                    lastSeenMillis = now,
                ),
                lastSeenMillis = now,
            ).also { deliverPeerObservation(it) }
        }
        runtime.lastSeenMillis = now
        runtime.publicPeer = runtime.publicPeer.copy(lastSeenMillis = now)
        phase = MeshTransportPhase.LINKED
        detail = "Authenticated Wi-Fi LAN link active"
        // Sent through the ordered metadata path, so it cannot be overtaken by later link or send
        // events.
        enqueueMetadata(MeshTransportEvent.LinkOpened(peerId, linkId, localIsGroupOwner = false))
        publishSnapshot()
    }

    private fun handleLinkClosed(peerId: String?, linkId: Long, closeDetail: String) {
        checkMainThread()
        // Closes of superseded or unknown links, and closes with no peer id, leave state
        // unchanged.
        if (!running || peerId == null || currentLinkIds[peerId] != linkId) return
        currentLinkIds.remove(peerId)
        dialCoordinator?.onLinkClosed(peerId, linkId, clock())
        peers[peerId]?.lastSeenMillis = clock()
        enqueueMetadata(MeshTransportEvent.LinkClosed(peerId, linkId, closeDetail))
        phase = if (currentLinkIds.isEmpty()) MeshTransportPhase.DISCOVERING else MeshTransportPhase.LINKED
        detail = if (currentLinkIds.isEmpty()) {
            "LAN link closed; discovering and retrying"
        } else {
            "Authenticated Wi-Fi LAN links active"
        }
        // Dials are retried right away instead of waiting for the next maintenance tick.
        maybeStartPeerDials()
        publishSnapshot()
    }

    private fun handleFrame(peerId: String, frame: ByteArray) {
        checkMainThread()
        // Frames from peers without a current link are dropped.
        if (!running || peerId !in currentLinkIds) return
        // While ordered metadata is still waiting, delivering this frame would overtake it, so the
        // link is dropped instead.
        if (metadataDeliveryTail != null) {
            // Never let inbound data overtake already-accepted control metadata.
            linkHub?.disconnect(
                peerId,
                "Runtime event metadata is backpressured before frame delivery",
            )
            return
        }
        if (!eventChannel.trySend(MeshTransportEvent.FrameReceived(peerId, frame, clock())).isSuccess) {
            // A saturated queue drops the link rather than silently dropping the frame.
            linkHub?.disconnect(peerId, "Runtime event queue saturated before durable frame processing")
            detail = "LAN link reset to prevent silent message loss"
            publishSnapshot()
        }
    }

    private fun handleSendResult(
        peerId: String,
        requestId: Long,
        acknowledged: Boolean,
        resultDetail: String,
    ) {
        checkMainThread()
        if (!running) return
        // Routed through the ordered path; if that path overflows, every link is reset rather than
        // the status being lost silently.
        enqueueMetadata(
            MeshTransportEvent.SendStatusChanged(
                requestId = requestId,
                peerId = peerId,
                status = if (acknowledged) TransportSendStatus.ACKNOWLEDGED else TransportSendStatus.FAILED,
                detail = resultDetail,
            ),
        )
    }

    private fun handleWifiNetworks(runId: Long, networks: List<WifiLanNetwork>) {
        checkMainThread()
        if (!isActiveRun(runId)) return
        val sorted = networks.sortedBy { it.network.networkHandle }
        val signature = sorted.joinToString(";") { network ->
            val addresses = network.linkProperties.linkAddresses.map { it.toString() }.sorted().joinToString(",")
            "${network.network.networkHandle}:${network.linkProperties.interfaceName}:${network.frequencyMhz}:" +
                "$addresses:${network.ipv4DefaultGateways.joinToString(",") { addressText(it) }}"
        }
        val changed = signature != networkSignature
        networkSignature = signature
        wifiNetworks = networks
        // Reports the first positive frequency, or 0 when none is known.
        operatingFrequencyMhz = networks.map(WifiLanNetwork::frequencyMhz).firstOrNull { it > 0 } ?: 0
        val liveKeys = networks.flatMap { network ->
            network.ipv4DefaultGateways.map { gatewayKey(network.network, it) }
        }.toSet()
        // Backoff state for gateways that disappeared is discarded, and a gateway that comes back
        // starts fresh.
        gatewayDialStates.keys.retainAll(liveKeys)
        // Discovery is restarted only on a real change and only when an adapter exists; the
        // gateway dial is tried either way.
        if (changed && discovery != null) restartDiscovery("Wi-Fi network changed")
        maybeStartGatewayDial()
        publishSnapshot()
    }

    private fun maybeStartGatewayDial() {
        checkMainThread()
        // Runs only as a last resort: no current link and no discovery dial pending.
        if (!running || currentLinkIds.isNotEmpty() || pendingDialTokens.isNotEmpty()) return
        val hub = linkHub ?: return
        val now = clock()
        val target = wifiNetworks.asSequence()
            .flatMap { network ->
                network.ipv4DefaultGateways.asSequence().map { gateway -> Triple(network.network, gateway, network) }
            }
            .firstOrNull { (network, gateway, _) ->
                val key = gatewayKey(network, gateway)
                // getOrPut runs inside the search, so every gateway examined gets a state entry
                // even when it is not chosen.
                val state = gatewayDialStates.getOrPut(key, ::GatewayDialState)
                // A gateway is eligible when it is not being dialed, its backoff has passed, and
                // its address is not already known for a discovered peer, which discovery dials
                // instead.
                !state.inFlight &&
                    state.retryNotBeforeMillis <= now &&
                    peers.values.none { runtime -> addressText(gateway) in runtime.addresses }
            } ?: return
        val (network, gateway, _) = target
        val key = gatewayKey(network, gateway)
        gatewayDialStates.getOrPut(key, ::GatewayDialState).inFlight = true
        val runId = activeRunId
        try {
            // No expected peer id is given; the hub's handshake decides who answers, and a success
            // arrives through onLinkReady like any other link.
            hub.dial(
                remoteAddress = gateway,
                expectedRemotePeerId = null,
                port = MeshLinkProtocol.TCP_PORT,
                timeoutMillis = config.connectTimeoutMillis,
                socketFactory = socketFactory(network),
            ) { failure -> postForRun(runId) { handleGatewayDialFailure(key, failure) } }
        } catch (error: RuntimeException) {
            handleGatewayDialFailure(key, safeMessage(error))
        }
    }

    private fun handleGatewayDialFailure(key: String, failure: String) {
        checkMainThread()
        // A state removed by a network change makes the failure a no-op.
        val state = gatewayDialStates[key] ?: return
        state.inFlight = false
        // The delay uses the failure count before incrementing; for example, the first failure
        // waits for attempt 0 and sets failures to 1.
        val delayMillis = LanDialPolicy.retryDelayMillis(
            failureAttempt = state.failures,
            initialBackoffMillis = config.initialBackoffMillis,
            maximumBackoffMillis = config.maximumBackoffMillis,
            stableKey = "${config.localPeerId}|$key",
        )
        if (state.failures < Int.MAX_VALUE) state.failures += 1
        state.retryNotBeforeMillis = saturatingAdd(clock(), delayMillis)
        if (peers.isEmpty() && currentLinkIds.isEmpty()) {
            detail = "Waiting for a AlvoRa node on this Wi-Fi/hotspot"
        }
        publishSnapshot()
    }

    private suspend fun maintenanceLoop(runId: Long) {
        // Ticks every second for as long as this run is active; isActiveRun is checked again after
        // the delay because stop may have happened during it.
        while (isActiveRun(runId)) {
            delay(MAINTENANCE_TICK_MILLIS)
            if (!isActiveRun(runId)) return
            val now = clock()
            dialCoordinator?.removeStalePeers(now)
            // Iterates over a copy because expired peers are removed from peers inside the loop.
            peers.entries.toList().forEach { (peerId, runtime) ->
                val expired = now >= runtime.lastSeenMillis &&
                    now - runtime.lastSeenMillis > config.peerStaleAfterMillis
                if (peerId !in currentLinkIds && expired) {
                    peers.remove(peerId)
                    runtime.serviceKeys.forEach(serviceKeyToPeer::remove)
                    deliveredPeerObservations.remove(peerId)
                    enqueueMetadata(MeshTransportEvent.PeerLost(peerId))
                }
            }
            // Each tick retries refused peer observations, new dials and the gateway dial.
            flushPeerObservations()
            maybeStartPeerDials()
            maybeStartGatewayDial()
            // The periodic refresh is never more frequent than once a minute; for example, a
            // configured 10 s still yields 60 s.
            val refreshInterval = maxOf(
                config.discoveryRefreshMillis,
                MINIMUM_FULL_NSD_REFRESH_MILLIS,
            )
            // Skipped while a dial is pending or a restart is scheduled; the now >= last check
            // keeps a clock moving backwards from triggering it.
            if (
                discovery != null &&
                now >= lastDiscoveryRefreshMillis &&
                now - lastDiscoveryRefreshMillis >= refreshInterval &&
                pendingDialTokens.isEmpty() &&
                discoveryRestartJob?.isActive != true
            ) {
                restartDiscovery("periodic health check")
            }
            publishSnapshot()
        }
    }

    internal fun enqueueMetadata(event: MeshTransportEvent) {
        checkMainThread()
        if (!running) return
        val scope = runScope ?: return
        val runId = activeRunId
        val previous = metadataDeliveryTail
        // Fast path: nothing is queued and the channel has room.
        if (previous == null && eventChannel.trySend(event).isSuccess) return
        // Once eventQueueCapacity deliveries are waiting, this event is dropped and all links are
        // reset.
        if (queuedMetadataDeliveries >= config.eventQueueCapacity) {
            handleMetadataOverflow()
            return
        }

        lateinit var delivery: Job
        queuedMetadataDeliveries += 1
        // Deliveries are chained so metadata reaches the channel in the order it was produced.
        delivery = scope.launch(start = CoroutineStart.LAZY) {
            try {
                previous?.join()
                // Events from a run that ended while waiting are dropped rather than sent.
                if (isActiveRun(runId)) eventChannel.send(event)
            } finally {
                if (queuedMetadataDeliveries > 0) queuedMetadataDeliveries -= 1
                // The tail is cleared only by the last delivery in the chain, which reopens the
                // fast path.
                if (metadataDeliveryTail === delivery) metadataDeliveryTail = null
            }
        }
        metadataDeliveryTail = delivery
        delivery.start()
    }

    private fun handleMetadataOverflow() {
        checkMainThread()
        // The guard makes reentrant calls from inside the reset return immediately.
        if (handlingMetadataOverflow || !running) return
        handlingMetadataOverflow = true
        try {
            val now = clock()
            // Links are forgotten without LinkClosed events because the queue is full; later hub
            // close callbacks for them are ignored by handleLinkClosed, since the ids are gone.
            val liveLinks = currentLinkIds.toMap()
            currentLinkIds.clear()
            for ((peerId, linkId) in liveLinks) {
                dialCoordinator?.onLinkClosed(peerId, linkId, now)
                linkHub?.disconnect(peerId, "Bounded runtime event queue is saturated")
            }
            phase = MeshTransportPhase.BACKOFF
            detail = "LAN links reset because the runtime event queue is saturated"
            publishSnapshot()
        } finally {
            handlingMetadataOverflow = false
        }
    }

    private fun emitNonCritical(event: MeshTransportEvent) {
        // Errors bypass the ordered path and are dropped when the channel is full.
        eventChannel.trySend(event)
    }

    private fun deliverPeerObservation(runtime: PeerRuntime) {
        checkMainThread()
        val peer = runtime.publicPeer
        // Skipped when the same value was already delivered; a refused send is not recorded, so
        // flushPeerObservations retries it on a later tick.
        if (deliveredPeerObservations[peer.peerId] == peer) return
        if (
            metadataDeliveryTail == null &&
            eventChannel.trySend(MeshTransportEvent.PeerDiscovered(peer)).isSuccess
        ) {
            deliveredPeerObservations[peer.peerId] = peer
        }
    }

    private fun flushPeerObservations() {
        checkMainThread()
        if (metadataDeliveryTail != null) return
        peers.values.forEach { runtime ->
            val peer = runtime.publicPeer
            if (deliveredPeerObservations[peer.peerId] == peer) return@forEach
            // Stops at the first refusal, so the remaining peers wait for the next tick.
            if (eventChannel.trySend(MeshTransportEvent.PeerDiscovered(peer)).isFailure) return
            deliveredPeerObservations[peer.peerId] = peer
        }
    }

    private fun emitMalformedDiscovery(message: String) {
        emitNonCritical(
            MeshTransportEvent.Error(
                code = "LAN_DISCOVERY_REJECTED",
                detail = message,
                retrying = false,
            ),
        )
    }

    private fun publishSnapshot() {
        // Peers are sorted by id, the connecting peer is the earliest pending dial, and
        // awaitingBearer is true only with no Wi-Fi networks and no links.
        mutableSnapshot.value = MeshTransportSnapshot(
            phase = phase,
            detail = detail,
            running = running,
            localPeerId = config.localPeerId,
            localIsGroupOwner = false,
            connectingPeerId = pendingDialTokens.keys.firstOrNull(),
            discoveredPeers = peers.values
                .map(PeerRuntime::publicPeer)
                .sortedBy { it.peerId },
            linkedPeerIds = currentLinkIds.keys.toSortedSet(),
            awaitingBearer = wifiNetworks.isEmpty() && currentLinkIds.isEmpty(),
            operatingFrequencyMhz = operatingFrequencyMhz,
            updatedAtMillis = clock(),
        )
    }

    // When a Network is known, sockets come from its factory so traffic uses that Wi-Fi network;
    // otherwise a default Socket is used.
    private fun socketFactory(network: Network?): () -> Socket = {
        network?.socketFactory?.createSocket() ?: Socket()
    }

    private fun waitingForLanDetail(): String =
        "Mesh is on; connect both devices to the same Wi-Fi or phone hotspot"

    private fun selectWifiNetwork(resolvedNetwork: Network?, address: InetAddress): Network? {
        if (resolvedNetwork != null) return resolvedNetwork
        // Prefer the Wi-Fi network with the most specific route to the address.
        val bySubnet = wifiNetworks
            .mapNotNull { network ->
                network.linkProperties.routes
                    .asSequence()
                    .mapNotNull { route -> route.destination.takeIf { it.contains(address) } }
                    .maxOfOrNull(IpPrefix::getPrefixLength)
                    ?.let { prefixLength -> network.network to prefixLength }
            }
            .maxByOrNull(Pair<Network, Int>::second)
            ?.first
        if (bySubnet != null) return bySubnet
        // Without a matching route, only an unambiguous single Wi-Fi network is used.
        return wifiNetworks.singleOrNull()?.network
    }

    private fun postForHub(
        runId: Long,
        expectedHub: TcpLinkHub,
        callback: () -> Unit,
    ) {
        postForRun(runId) {
            // Identity comparison drops callbacks from hubs closed by fallback or recovery.
            if (linkHub === expectedHub) callback()
        }
    }

    private fun postForDiscovery(
        runId: Long,
        adapterGeneration: Long,
        callback: () -> Unit,
    ) {
        postForRun(runId) {
            if (discoveryAdapterGeneration == adapterGeneration) callback()
        }
    }

    private fun postForRun(runId: Long, callback: () -> Unit) {
        // With no run scope the callback is dropped. The run check happens when the callback
        // executes, not when it is posted.
        runScope?.launch(Dispatchers.Main.immediate) {
            if (isActiveRun(runId)) callback()
        }
    }

    internal fun isActiveRun(runId: Long): Boolean = running && activeRunId == runId

    private fun rejectStart(code: String, message: String): TransportStartResult.Rejected {
        phase = MeshTransportPhase.ERROR
        detail = message
        publishSnapshot()
        return TransportStartResult.Rejected(code, message)
    }

    // At Long.MAX_VALUE the counter wraps to Long.MIN_VALUE; that next value is rejected, the
    // counter is reset to 1, and the loop returns 1.
    internal fun nextRequestId(): Long {
        while (true) {
            val value = requestIds.getAndIncrement()
            if (value > 0L) return value
            // The counter overflowed; reset it to the first valid id.
            requestIds.compareAndSet(value + 1L, 1L)
        }
    }

    // Ordering: private IPv4, then IPv6 site-local, then other IPv4, then IPv6 link-local, then
    // everything else.
    private fun addressPreference(address: InetAddress): Int = when {
        address is Inet4Address && address.isSiteLocalAddress -> 0
        address is Inet6Address && address.isSiteLocalAddress -> 1
        address is Inet4Address -> 2
        address is Inet6Address && address.isLinkLocalAddress -> 3
        else -> 4
    }

    // The same gateway on two networks gets separate keys and separate backoff.
    private fun gatewayKey(network: Network, address: InetAddress): String =
        "${network.networkHandle}|${addressText(address)}"

    internal fun addressText(address: InetAddress): String =
        requireNotNull(address.hostAddress) { "Resolved LAN address has no textual form" }

    private fun safeMessage(error: Throwable): String = error.message ?: error::class.java.simpleName

    private fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "LAN transport state must be accessed on the main thread"
        }
    }

    // Wraps to 1 rather than 0, so a wrapped value never equals the initial 0 used before any run.
    private fun nextSequence(value: Long): Long =
        if (value == Long.MAX_VALUE) 1L else value + 1L

    // Caps at Long.MAX_VALUE instead of overflowing; for example, MAX_VALUE - 5 plus 10 gives
    // MAX_VALUE.
    private fun saturatingAdd(left: Long, right: Long): Long =
        if (right > 0L && left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right

    // Draws INSTANCE_ID_RANDOM_BYTES random bytes per run and encodes them with
    // encodeLanInstanceId.
    private fun newInstanceId(): String = encodeLanInstanceId(
        ByteArray(INSTANCE_ID_RANDOM_BYTES).also(SECURE_RANDOM::nextBytes),
    )

    private companion object {
        const val MAINTENANCE_TICK_MILLIS = 1_000L
        const val MAX_ADDRESSES_PER_PEER = 16

        // Floor for the periodic discovery refresh, whatever discoveryRefreshMillis is configured
        // to.
        const val MINIMUM_FULL_NSD_REFRESH_MILLIS = 60_000L

        const val INSTANCE_ID_RANDOM_BYTES = 12
        val SECURE_RANDOM = SecureRandom()
    }
}
