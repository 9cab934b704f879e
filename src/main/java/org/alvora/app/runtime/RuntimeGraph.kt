/*
 * Builds and owns the mesh runtime: one active session (a derived session key, a mesh engine, a
 * wire codec and an optional command-server gateway) kept in a state flow, next to app-wide
 * helpers such as settings, the store, the capability probe, the internet monitor and the location
 * source. Start, stop, submission, frame decoding and display-name changes all run under one
 * session mutex, and the session is created lazily from the automatic mesh credential. Coroutines
 * in the graph scope switch the gateway as validated internet changes, tick topology reports while
 * the engine runs, and queue status reports when gateway state changes. Every telemetry path ends
 * in queueTelemetry, which wraps a payload in a server-bound mesh message with a priority and TTL
 * per payload type. shutdown closes the session, store and repository and cancels the scope.
 */
package org.alvora.app.runtime

import android.content.Context
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.alvora.app.core.gateway.CommandServerClient
import org.alvora.app.core.gateway.ControlCenterSignatureVerifier
import org.alvora.app.core.gateway.GatewayReachability
import org.alvora.app.core.gateway.PinnedRs256Verifier
import org.alvora.app.core.gateway.ServerReachability
import org.alvora.app.core.gateway.TelemetryEnvelopeCodec
import org.alvora.app.core.gateway.TelemetryLocation
import org.alvora.app.core.gateway.TelemetryPayload
import org.alvora.app.core.gateway.TopologyLink
import org.alvora.app.core.gateway.TopologyNodeHealth
import org.alvora.app.core.gateway.TopologyRoute
import org.alvora.app.core.gateway.TopologyRouteDerivation
import org.alvora.app.core.gateway.TopologySnapshot
import org.alvora.app.core.mesh.MeshEngine
import org.alvora.app.core.mesh.MeshEngineConfig
import org.alvora.app.core.mesh.MeshEngineControl
import org.alvora.app.core.mesh.MeshEngineStartResult
import org.alvora.app.core.mesh.MeshEngineState
import org.alvora.app.core.mesh.MeshSubmitResult
import org.alvora.app.core.mesh.MeshTransportFactory
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.DefaultMeshContext
import org.alvora.app.core.security.IncidentCredential
import org.alvora.app.core.security.SessionKeyDerivation
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.wifidirect.WifiDirectMeshTransport
import org.alvora.app.core.transport.wifidirect.WifiDirectTransportConfig

/**
 * Dependency graph for the APK-owned mesh runtime. It binds the automatic
 * mesh credential to the core engine.
 */
@Suppress("TooManyFunctions")
class RuntimeGraph private constructor(context: Context) {
    /**
     * Only the application context is held, so the graph never keeps an Activity alive;
     * requireNotNull throws at construction if it is null.
     */
    private val appContext = requireNotNull(context.applicationContext)
    /**
     * A SupervisorJob keeps one failing background coroutine from cancelling its siblings;
     * shutdown cancels the whole scope through it.
     */
    private val graphJob = SupervisorJob()
    private val graphScope = CoroutineScope(
        graphJob + Dispatchers.Default + CoroutineName("AlvoRaRuntimeGraph"),
    )

    /**
     * Guards creating, replacing and tearing down the session, and the engine calls made through
     * it. Kotlin's Mutex is not reentrant, so code that holds it must never call queueTelemetry or
     * any other public method that locks it again.
     */
    private val sessionMutex = Mutex()
    /**
     * Null means no session exists yet or shutdown has cleared it; flows such as engineState read
     * it without taking the mutex.
     */
    private val activeSession = MutableStateFlow<ActiveSession?>(null)
    private val batteryEnergyMeter = BatterySessionEnergyMeter(
        context = appContext,
        scope = graphScope,
    )
    /**
     * Exposes the meter's state; startRuntime and stopRuntime open and close the metered session.
     */
    internal val batterySessionEnergyState = batteryEnergyMeter.state

    val settings = AppSettings(appContext)
    val store = AlvoRaStore(appContext)
    val capabilityProbe = DeviceCapabilityProbe(appContext)
    private val internetMonitor = ValidatedInternetMonitor(appContext)
    private val lastKnownLocationSource = LastKnownLocationSource(appContext)
    internal val lastKnownLocationState = lastKnownLocationSource.state

    /**
     * Each report kind has its own mutex, so its rate-limit fields below are read and written by
     * one caller at a time. These locks are always taken before sessionMutex, never while holding
     * it.
     */
    private val locationTelemetryMutex = Mutex()
    private val statusTelemetryMutex = Mutex()
    private val topologyTelemetryMutex = Mutex()
    /**
     * Zero means nothing has been queued yet. Despite the name, it is only updated after a
     * successful queue.
     */
    private var lastLocationAttemptAtMillis = 0L
    private var lastQueuedLocation: SentLocation? = null
    private var lastStatusQueuedAtMillis = 0L
    /**
     * The empty fingerprint never equals a real "a:b:c" fingerprint, so the first status report is
     * never skipped as a duplicate.
     */
    private var lastStatusFingerprint = ""

    /**
     * Seeded at construction while activeSession is still null, so the first value always has the
     * gateway disabled.
     */
    private val mutableAutomaticGatewayState =
        MutableStateFlow(automaticGatewayState())
    internal val automaticGatewayState = mutableAutomaticGatewayState.asStateFlow()

    /**
     * transformLatest drops the previous session's collection whenever activeSession is replaced
     * or cleared. What is emitted for each session comes from emitSessionEngineState. Eager
     * sharing means value is readable at once, starting from a default MeshEngineState.
     */
    val engineState: StateFlow<MeshEngineState> =
        activeSession
            .transformLatest<ActiveSession?, MeshEngineState> { session -> emitSessionEngineState(session) }
            .stateIn(
                scope = graphScope,
                started = SharingStarted.Eagerly,
                initialValue = MeshEngineState(),
            )

    /** Namespace of the active session, or null while no session exists. */
    val incidentNamespace: StateFlow<String?> =
        RuntimeGraphStringMapFlow(activeSession)
            .stateIn(
                scope = graphScope,
                started = SharingStarted.Eagerly,
                initialValue = null,
            )

    /**
     * Synchronized lazy creation builds the repository once on first access. shutdown checks
     * isInitialized so it never builds one only to close it.
     */
    private val repositoryDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RuntimeUiRepository(
            context = appContext,
            settings = settings,
            capabilityProbe = capabilityProbe,
            store = store,
            runtime = this,
        )
    }

    val repository: RuntimeUiRepository
        get() = repositoryDelegate.value

    init {
        graphScope.launch {
            // The debounce uses the policy's switch delay, so a quickly flapping connection
            // reaches GatewayValidationCollector only once it has settled.
            internetMonitor.validated
                .debounce(AutomaticGatewayPolicy.switchDebounceMillis())
                .collect(GatewayValidationCollector(this@RuntimeGraph))
        }

        // Ticks while the engine runs and queues a topology report on each tick.
        graphScope.launch {
            // distinctUntilChanged lets only real running/stopped transitions reach
            // transformLatest, which cancels the previous tick loop each time the flag flips.
            RuntimeGraphBooleanMapFlow(engineState)
                .distinctUntilChanged()
                .transformLatest<Boolean, Unit> { running -> TopologyTickTransform()(this, running) }
                .collect(TopologyTelemetryCollector(this, this@RuntimeGraph))
        }

        // Queues a status report, and the location when due, whenever the gateway state changes
        // while the engine runs.
        graphScope.launch {
            // Changes to either the running flag or the gateway state re-emit, and equal combined
            // values are dropped. queueStatusTelemetry then applies its own time-based rate limit
            // on top.
            combine(
                RuntimeGraphBooleanMapFlow(engineState),
                automaticGatewayState,
                TelemetryCombiner()::invoke,
            )
                .distinctUntilChanged()
                .collect(StatusTelemetryCollector(this@RuntimeGraph))
        }
    }

    /**
     * Returns whatever the state flow holds after the refresh, including failure detail when no
     * sample is available.
     */
    internal fun refreshLastKnownLocation(): LastKnownLocationState {
        lastKnownLocationSource.refresh()
        return lastKnownLocationState.value
    }

    /**
     * Runs on the IO dispatcher and holds the session mutex for the whole start, so stop, rename
     * and shutdown cannot interleave. Exceptions from session creation or engine start propagate
     * to the caller and are not wrapped in a result.
     */
    suspend fun startRuntime(): MeshEngineStartResult = withContext(Dispatchers.IO) {
        sessionMutex.withLock {
            // The gateway should be enabled only when the policy accepts both the mesh setting and
            // the current validated-internet value.
            val shouldEnableGateway = AutomaticGatewayPolicy.shouldEnable(
                meshEnabled = settings.meshEnabled,
                validatedInternet = internetMonitor.validated.value,
            )
            val session = ensureSessionLocked()
            // updateAvailability reports whether availability actually changed; a session built
            // without a gateway yields false.
            val gatewayChanged = session.gateway?.updateAvailability(shouldEnableGateway) ?: false
            // Only an engine that is already running is told about the change.
            if (gatewayChanged && session.engine.state.value.running) {
                session.engine.gatewayAvailabilityChanged()
            }
            publishAutomaticGatewayState()
            val result = session.engine.start()
            // The battery meter follows the outcome: Started or AlreadyRunning opens a metered
            // session, and Rejected or Shutdown closes it.
            when (result) {
                MeshEngineStartResult.Started,
                MeshEngineStartResult.AlreadyRunning -> batteryEnergyMeter.startSession()
                is MeshEngineStartResult.Rejected,
                MeshEngineStartResult.Shutdown -> batteryEnergyMeter.stopSession()
            }
            result
        }
    }

    /**
     * The session is kept rather than cleared, so a later startRuntime reuses the same key and
     * engine.
     */
    suspend fun stopRuntime() = withContext(Dispatchers.IO) {
        sessionMutex.withLock {
            try {
                activeSession.value?.let { session ->
                    session.gateway?.updateAvailability(false)
                    session.engine.stop()
                }
            } finally {
                batteryEnergyMeter.stopSession()
                publishAutomaticGatewayState()
            }
        }
    }

    /**
     * Runs on the caller's dispatcher. The namespace check rejects messages built against a
     * session that has since been replaced, for example by updateDisplayName.
     */
    suspend fun submitMessage(message: MeshMessage): MeshSubmitResult = sessionMutex.withLock {
        val session = activeSession.value
            ?: return MeshSubmitResult.Rejected("No active mesh context")
        if (message.incidentNamespace != session.namespace) {
            return MeshSubmitResult.Rejected(
                "The active mesh context changed before this message could be queued",
            )
        }
        session.engine.submit(message)
    }

    /**
     * Must not be called while holding sessionMutex, because it locks that mutex itself. Failed
     * checks, engine rejection and shutdown all become Result.failure, while cancellation is
     * rethrown by suspendResult.
     */
    suspend fun queueTelemetry(
        payload: TelemetryPayload,
        recordedAtMillis: Long = System.currentTimeMillis(),
        eventId: UUID = UUID.randomUUID(),
    ): Result<Unit> = suspendResult {
        sessionMutex.withLock {
            // Each precondition fails with an IllegalArgumentException or IllegalStateException
            // carrying its string, which becomes the failure: mesh disabled in settings, no
            // session, or engine not running.
            require(settings.meshEnabled) {
                "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e1b\u0e34\u0e14 Mesh \u0e01\u0e48\u0e2d\u0e19\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25\u0e09\u0e38\u0e01\u0e40\u0e09\u0e34\u0e19"
            }
            val session = requireNotNull(activeSession.value) {
                "Mesh runtime \u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e1e\u0e23\u0e49\u0e2d\u0e21\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19"
            }
            require(session.engine.state.value.running) {
                "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e43\u0e2b\u0e49 Mesh \u0e40\u0e23\u0e34\u0e48\u0e21\u0e17\u0e33\u0e07\u0e32\u0e19\u0e01\u0e48\u0e2d\u0e19\u0e2a\u0e48\u0e07\u0e02\u0e49\u0e2d\u0e21\u0e39\u0e25"
            }
            // Both when expressions have no else branch, so a new payload type has to be added to
            // each before the code compiles.
            val priority = when (payload) {
                is TelemetryPayload.Sos -> MessagePriority.EMERGENCY
                is TelemetryPayload.WaterLevel,
                is TelemetryPayload.Topology -> MessagePriority.HIGH
                is TelemetryPayload.Resource -> MessagePriority.NORMAL
                is TelemetryPayload.Gps,
                is TelemetryPayload.Status -> MessagePriority.BULK
            }
            // TTLs are in seconds, for example SOS 72 × 3600 = 259,200 s and topology 15 × 60 =
            // 900 s; stale topology is short-lived while an SOS survives three days.
            val ttlSeconds = when (payload) {
                is TelemetryPayload.Sos -> 72 * 60 * 60
                is TelemetryPayload.WaterLevel -> 48 * 60 * 60
                is TelemetryPayload.Resource -> 24 * 60 * 60
                is TelemetryPayload.Gps -> 6 * 60 * 60
                is TelemetryPayload.Status -> 2 * 60 * 60
                is TelemetryPayload.Topology -> 15 * 60
            }
            // Every telemetry message goes to the server with the server route policy. The encoded
            // envelope is the text body, and the caller's eventId becomes the message id.
            val message = MeshMessage.text(
                incidentNamespace = session.namespace,
                senderId = NodeId(settings.nodeId),
                senderName = settings.displayName,
                target = MessageTarget.Server(),
                routePolicy = RoutePolicy.server(),
                text = TelemetryEnvelopeCodec.encode(payload),
                priority = priority,
                createdAtMillis = recordedAtMillis,
                ttlSeconds = ttlSeconds,
                id = eventId,
            )
            // Only Stored counts as success; error() raises an IllegalStateException that
            // suspendResult turns into a failure.
            when (val result = session.engine.submit(message)) {
                is MeshSubmitResult.Stored -> Unit
                is MeshSubmitResult.Rejected -> error(result.reason)
                MeshSubmitResult.Shutdown -> error("Mesh runtime has been shut down")
            }
        }
    }

    /**
     * Forced (manual) sends use a fixed cooldown; automatic sends defer to LocationEmissionPolicy.
     * A missing sample fails with the source's detail text.
     */
    suspend fun queueLatestLocation(force: Boolean): Result<Unit> = locationTelemetryMutex.withLock {
        val sample = lastKnownLocationSource.refresh()
            ?: return Result.failure(
                IllegalStateException(lastKnownLocationState.value.detail),
            )
        val now = System.currentTimeMillis()
        // Example: last success at 1,000,000 ms and a forced request at 1,030,000 ms gives 30,000
        // < 60,000, so it is refused. At 1,060,000 ms it passes. A clock earlier than the last
        // success also passes.
        val shouldQueue = if (force) {
            lastLocationAttemptAtMillis == 0L ||
                now < lastLocationAttemptAtMillis ||
                now - lastLocationAttemptAtMillis >= MANUAL_LOCATION_COOLDOWN_MILLIS
        } else {
            LocationEmissionPolicy.shouldSend(
                candidate = sample,
                lastSent = lastQueuedLocation,
                lastAttemptAtMillis = lastLocationAttemptAtMillis,
                nowMillis = now,
            )
        }
        if (!shouldQueue) {
            // A forced request that is not due fails with a message to wait; an automatic one that
            // is not due is a silent success.
            return if (force) {
                Result.failure(IllegalStateException("Location was queued recently; please wait"))
            } else {
                Result.success(Unit)
            }
        }
        val payload = TelemetryPayload.Gps(
            location = sample.toTelemetryLocation(),
            provider = sample.provider,
        )
        // The message is stamped with the fix time, not the queue time. Bookkeeping moves only on
        // success, so a failed send can be retried at once.
        queueTelemetry(payload, sample.observedAtMillis).also { result ->
            if (result.isSuccess) {
                lastLocationAttemptAtMillis = now
                lastQueuedLocation = SentLocation(sample, now)
            }
        }
    }

    /**
     * No rate limit and no location mutex apply here, so an SOS is never held back. A null sample
     * still sends, without a location, and the message text is trimmed.
     */
    suspend fun queueSos(message: String): Result<Unit> {
        val location = lastKnownLocationSource.refresh()
        val payload = TelemetryPayload.Sos(
            message = message.trim(),
            location = location?.toTelemetryLocation(),
            locationObservedAtMillis = location?.observedAtMillis,
        )
        return queueTelemetry(payload)
    }

    /**
     * Skipped reports return success and are not retried; only the next emission from the combined
     * flow can queue one.
     */
    internal suspend fun queueStatusTelemetry(state: AutomaticGatewayState): Result<Unit> =
        statusTelemetryMutex.withLock {
            val now = System.currentTimeMillis()
            val fingerprint = "${state.meshEnabled}:${state.validatedInternet}:${state.enabled}"
            // A clock that moved backwards counts as "long ago".
            val sinceLast = if (now < lastStatusQueuedAtMillis) {
                Long.MAX_VALUE
            } else {
                now - lastStatusQueuedAtMillis
            }
            // Example: last report at T. A change at T+3 min is skipped because it is under 5 min.
            // A different fingerprint at T+6 min is queued. An unchanged fingerprint at T+30 min
            // is skipped, but at T+61 min it is queued as a refresh.
            if (
                sinceLast < MIN_STATUS_INTERVAL_MILLIS ||
                (fingerprint == lastStatusFingerprint && sinceLast < STATUS_REFRESH_INTERVAL_MILLIS)
            ) {
                Result.success(Unit)
            } else {
                // Only batteryPercent is read from this snapshot, so the meshRunning and
                // queue-count arguments do not shape the payload.
                val snapshot = capabilityProbe.snapshot(
                    meshRunning = true,
                    queuedBundles = 0,
                )
                val payload = TelemetryPayload.Status(
                    state = if (state.enabled) "gateway_online" else "mesh_online",
                    meshEnabled = state.meshEnabled,
                    gateway = state.enabled,
                    internet = state.validatedInternet,
                    batteryPercent = snapshot.batteryPercent,
                    detail = lastKnownLocationState.value.detail,
                )
                queueTelemetry(payload, recordedAtMillis = now).also { result ->
                    if (result.isSuccess) {
                        lastStatusQueuedAtMillis = now
                        lastStatusFingerprint = fingerprint
                    }
                }
            }
        }

    /**
     * Now is coerced to at least 1 so timestamps are never zero. Without a session or a running
     * engine, this returns success and queues nothing.
     */
    internal suspend fun queueTopologyTelemetry(): Result<Unit> =
        topologyTelemetryMutex.withLock {
        val now = System.currentTimeMillis().coerceAtLeast(1L)
        // The session mutex is held only to capture the namespace, engine state and gateway
        // reachability. It is released before the store work and before queueTelemetry, which
        // locks it again and would deadlock otherwise.
        val capture = sessionMutex.withLock {
            val session = activeSession.value
                ?: return@withLock null
            val state = session.engine.state.value
            if (!state.running) {
                return@withLock null
            }
            TopologyCapture(
                namespace = session.namespace,
                engineState = state,
                gatewayState = session.gateway?.reachabilityState(now),
            )
        } ?: return Result.success(Unit)
        // Republishing here refreshes the exposed lease and reachability fields on every topology
        // tick.
        publishAutomaticGatewayState()

        val observations = store.nodes(capture.namespace, now)
        val snapshot = capabilityProbe.snapshot(
            meshRunning = true,
            queuedBundles = capture.engineState.durableQueueCount,
        )
        // A link is reported only when the store marks the node as directly linked and the engine
        // currently lists it as a linked peer. Nodes whose wire id cannot be converted to a public
        // id are dropped, and the list is capped at MAX_LINKS.
        val directPeers = capture.engineState.linkedPeerIds
        val directLinks = observations.asSequence()
            .filter { observation ->
                observation.directLinked &&
                    observation.nodeId in directPeers
            }
            .mapNotNull { observation ->
                runCatching {
                    TopologyLink(
                        neighborNodeId = CommandServerClient.publicNodeIdForWireUuid(observation.nodeId),
                        neighborWireNodeId = observation.nodeId,
                        signalDbm = observation.signalDbm,
                        bidirectional = true,
                        observedAtMillis = (observation.lastDirectSeenMillis
                            ?: observation.lastReportedMillis).coerceAtLeast(1L),
                    )
                }.getOrNull()
            }
            .take(TopologySnapshot.MAX_LINKS)
            .toList()
        val remoteRoutes = TopologyRouteDerivation.remoteGatewayRoutes(observations, now)
        // A local route exists only while this node's gateway is LIVE or DTN. The lease id is used
        // only when the server state is LEASED, giving pathId "local:<lease>", or "local:gateway"
        // without it.
        val localRoute = capture.gatewayState
            ?.takeIf { gateway ->
                gateway.gatewayReachability == GatewayReachability.LIVE ||
                    gateway.gatewayReachability == GatewayReachability.DTN
            }
            ?.let { gateway ->
                val leaseId = gateway.leaseId
                    .takeIf {
                        gateway.serverReachability == ServerReachability.LEASED
                    }
                TopologyRoute(
                    gatewayNodeId = settings.numericNodeId,
                    gatewayWireNodeId = settings.nodeId,
                    pathId = "local:${leaseId ?: "gateway"}",
                    hopCount = 0,
                    freshnessSeconds = 0L,
                    observedAtMillis = now,
                    gatewayReachability = gateway.gatewayReachability,
                    serverReachability = leaseId?.let { ServerReachability.LEASED }
                        ?: gateway.serverReachability
                            .takeIf { it != ServerReachability.LEASED }
                            ?: ServerReachability.UNKNOWN,
                    gatewayLeaseId = leaseId,
                )
            }
        // The local route is added first, so capping to MAX_ROUTES never drops it. Remote routes
        // claiming this node as gateway are removed to avoid listing it twice.
        val routes = buildList {
            localRoute?.let(::add)
            addAll(
                remoteRoutes.filterNot { route ->
                    route.gatewayWireNodeId == settings.nodeId
                },
            )
        }
        // Counts distinct nodes that the store says reach the mesh via this node.
        val dependentPeers = observations.asSequence()
            .filter { observation -> observation.viaNodeId == settings.nodeId }
            .map { observation -> observation.nodeId }
            .distinct()
            .count()
        val telemetrySnapshot = TopologySnapshot(
            nodeHealth = TopologyNodeHealth(
                batteryPercent = snapshot.batteryPercent,
                charging = snapshot.charging,
                queueMessages = capture.engineState.durableQueueCount,
                dependentOriginCount = dependentPeers,
                runtimeCapability = snapshot.runtimeCapability,
            ),
            links = directLinks,
            routes = routes.take(TopologySnapshot.MAX_ROUTES),
        )
        queueTelemetry(TelemetryPayload.Topology(telemetrySnapshot), recordedAtMillis = now)
    }

    /**
     * Returns false when there is no session; otherwise returns the engine's own result.
     */
    suspend fun markDelivered(messageId: UUID): Boolean = sessionMutex.withLock {
        val engine = activeSession.value?.engine ?: return false
        engine.markDelivered(messageId)
    }

    suspend fun markRead(messageId: UUID): Boolean = sessionMutex.withLock {
        val engine = activeSession.value?.engine ?: return false
        engine.markRead(messageId)
    }

    /**
     * Without a session every frame fails with the same error. Otherwise each frame is decoded on
     * its own with the session key, so one bad frame does not fail the batch. The mutex keeps the
     * session from being replaced mid-batch.
     */
    suspend fun decodeFrames(frames: List<ByteArray>): List<Result<MeshMessage>> =
        sessionMutex.withLock {
            val session = activeSession.value
                ?: return frames.map { Result.failure(IllegalStateException("No active mesh context")) }
            frames.map { frame ->
                runCatching { session.codec.decode(frame, session.sessionKey) }
            }
        }

    /**
     * Creates the session if needed and returns its namespace without starting the engine.
     */
    suspend fun ensureSession(): String = withContext(Dispatchers.IO) {
        sessionMutex.withLock {
            ensureSessionLocked().namespace
        }
    }

    /**
     * Persists a user-supplied nickname. An active session is rebuilt under the
     * same namespace with the new name and restarted if it was running.
     */
    suspend fun updateDisplayName(value: String): Result<Unit> {
        return suspendResult {
            // Normalization runs before any lock; if it throws, the result is a failure and
            // nothing changes.
            val proposedName = NodeIdentityPolicy.normalizeDisplayName(value)
            withContext(Dispatchers.IO) {
                sessionMutex.withLock {
                    val oldSession = activeSession.value
                    // With no session, persisting the name is enough; the next createSession reads
                    // it from settings.
                    if (oldSession == null) {
                        settings.updateDisplayName(proposedName)
                        return@withLock
                    }

                    // The fresh credential must yield the same namespace, and the replacement
                    // inherits the old gateway availability. The credential is closed whether or
                    // not creation succeeds.
                    val credential = DefaultMeshContext.openCredential()
                    val replacement = try {
                        check(credential.namespace == oldSession.namespace) {
                            "Active runtime is not using the automatic mesh context"
                        }
                        createSession(
                            credential = credential,
                            gatewayInitiallyAvailable =
                                oldSession.gateway?.isAvailable == true,
                            displayName = proposedName,
                        )
                    } finally {
                        credential.close()
                    }

                    // Read before shutdown, which would otherwise report not running.
                    val wasRunning = oldSession.engine.state.value.running
                    // If persisting or shutting down the old engine fails, the unused replacement
                    // is torn down and the failure propagates, leaving the old session in place.
                    try {
                        settings.updateDisplayName(proposedName)
                        oldSession.engine.shutdown()
                    } catch (failure: Throwable) {
                        replacement.engine.shutdown()
                        replacement.gateway?.close()
                        throw failure
                    }
                    // The swap happens only after the old engine is down. The replacement is
                    // restarted only if the old one was running, and its start result is not
                    // checked.
                    oldSession.gateway?.close()
                    activeSession.value = replacement
                    if (wasRunning) replacement.engine.start()
                }
            }
        }
    }

    /**
     * The internet monitor closes first, outside the mutex. The session is cleared before its
     * engine shuts down so readers see null. Engine shutdown errors are swallowed so the gateway,
     * meter, repository and store still close. Cancelling the scope last stops the background
     * collectors and the shared flows.
     */
    suspend fun shutdown() = withContext(Dispatchers.IO) {
        internetMonitor.close()
        sessionMutex.withLock {
            val oldSession = activeSession.value
            activeSession.value = null
            runCatching { oldSession?.engine?.shutdown() }
            oldSession?.gateway?.close()
            batteryEnergyMeter.close()
            if (repositoryDelegate.isInitialized()) {
                repositoryDelegate.value.close()
            }
            store.close()
            graphScope.cancel()
        }
    }

    /**
     * Callers must hold sessionMutex. An existing session is returned unchanged. If creation
     * throws, the credential is still closed and activeSession stays null.
     */
    private fun ensureSessionLocked(): ActiveSession {
        activeSession.value?.let { return it }

        val credential = DefaultMeshContext.openCredential()
        val session = try {
            createSession(
                credential = credential,
                gatewayInitiallyAvailable = AutomaticGatewayPolicy.shouldEnable(
                    meshEnabled = settings.meshEnabled,
                    validatedInternet = internetMonitor.validated.value,
                ),
            )
        } finally {
            credential.close()
        }
        activeSession.value = session
        return session
    }

    /**
     * Derives the session key, then builds the transport factory, the optional gateway and the
     * engine. On any failure the gateway and session key are closed before rethrowing.
     */
    private fun createSession(
        credential: IncidentCredential,
        gatewayInitiallyAvailable: Boolean,
        displayName: String = settings.displayName,
    ): ActiveSession {
        val sessionKey = SessionKeyDerivation.derive(credential)
        var gateway: CommandServerGateway? = null
        return try {
            val namespace = sessionKey.incidentNamespace
            // The factory runs whenever the engine asks for a transport. Each call derives its own
            // transport security, which is closed if the Wi-Fi Direct transport fails to
            // construct.
            val transportFactory = MeshTransportFactory {
                val transportSecurity = TransportSecurityMaterial.fromSessionKey(sessionKey)
                runCatching {
                    WifiDirectMeshTransport(
                        context = appContext,
                        config = WifiDirectTransportConfig(
                            localPeerId = settings.nodeId,
                            incidentNamespace = namespace,
                        ),
                        security = transportSecurity,
                        logger = { entry ->
                            AlvoRaDiagnosticLog.info("transport.wifi_direct", entry)
                        },
                    )
                }.getOrElse { failure ->
                    transportSecurity.close()
                    throw failure
                }
            }
            // Length is checked in UTF-8 bytes: a secret of 31 bytes gives no gateway, so the
            // engine is configured with gatewayEnabled false.
            val command2ApiSecret = COMMAND2_API_SECRET
                .toByteArray(StandardCharsets.UTF_8)
            gateway = try {
                command2ApiSecret
                    .takeIf { it.size >= CONTROL_CENTER_MINIMUM_SECRET_BYTES }
                    ?.let {
                        CommandServerGateway(
                            localPublicNodeId = settings.numericNodeId,
                            localWireNodeId = settings.nodeId,
                            nodeName = displayName,
                            appVersion = APP_VERSION_NAME,
                            capabilitiesProvider = {
                                capabilityProbe.meshCapabilitiesJson(gateway?.reachabilityState())
                            },
                            endpoint = COMMAND2_BASE_URL,
                            sharedSecret = command2ApiSecret,
                            initiallyAvailable = gatewayInitiallyAvailable,
                            receiptSignatureVerifier = controlCenterReceiptVerifier(),
                        )
                    }
            } finally {
                // The secret bytes are zeroed whether or not the gateway was built.
                command2ApiSecret.fill(0)
            }
            val capabilitiesProvider = {
                capabilityProbe.meshCapabilitiesJson(gatewayState = gateway?.reachabilityState())
            }
            // capabilitiesJson is evaluated once here; later values come from the provider handed
            // to the engine.
            val config = MeshEngineConfig(
                localNodeId = NodeId(settings.nodeId),
                displayName = displayName,
                capabilitiesJson = capabilitiesProvider(),
                gatewayEnabled = gateway != null,
                gatewayPollIntervalMillis = GATEWAY_POLL_INTERVAL_MILLIS,
            )
            // The session and its engine share one SessionKeyMaterial.
            ActiveSession(
                namespace = namespace,
                engine = MeshEngine(
                    store = store,
                    transportFactory = transportFactory,
                    sessionKey = sessionKey,
                    config = config,
                    gateway = gateway,
                    capabilitiesProvider = capabilitiesProvider,
                ),
                sessionKey = sessionKey,
                codec = MeshWireCodec(),
                gateway = gateway,
            )
        } catch (failure: Throwable) {
            gateway?.close()
            sessionKey.close()
            throw failure
        }
    }

    /**
     * Gateway availability is touched only when mesh is enabled and a session exists; otherwise
     * only the published state changes. Unlike startRuntime, the engine is told about a change
     * even when it is not running.
     */
    internal suspend fun reconcileAutomaticGateway(validatedInternet: Boolean) =
        withContext(Dispatchers.IO) {
            sessionMutex.withLock {
                val shouldEnable = AutomaticGatewayPolicy.shouldEnable(
                    meshEnabled = settings.meshEnabled,
                    validatedInternet = validatedInternet,
                )
                val session = activeSession.value
                if (settings.meshEnabled && session != null) {
                    val changed = session.gateway?.updateAvailability(shouldEnable) ?: false
                    if (changed) session.engine.gatewayAvailabilityChanged()
                }
                // Publishes the value passed in, not the monitor's current value.
                publishAutomaticGatewayState(validatedInternet)
            }
        }

    /**
     * Recomputed from the current session and settings on every call.
     */
    internal fun publishAutomaticGatewayState(
        validatedInternet: Boolean = internetMonitor.validated.value,
    ) {
        mutableAutomaticGatewayState.value = automaticGatewayState(validatedInternet)
    }

    /**
     * Reads activeSession without the mutex, so the result reflects whichever session was current
     * at that moment. Without a gateway, enabled and serverReachable are false and the lease
     * fields are null.
     */
    private fun automaticGatewayState(
        validatedInternet: Boolean = internetMonitor.validated.value,
    ): AutomaticGatewayState {
        val session = activeSession.value
        val gateway = session?.gateway
        val reachability = gateway?.reachabilityState()
        return AutomaticGatewayState(
            meshEnabled = settings.meshEnabled,
            validatedInternet = validatedInternet,
            enabled = gateway?.isAvailable == true,
            serverReachable = reachability?.serverReachable == true,
            gatewayLeaseId = reachability?.leaseId,
            gatewayLeaseExpiresAtMillis = reachability?.leaseExpiresAtMillis,
            endpoint = COMMAND2_BASE_URL,
        )
    }

    private fun LocationSample.toTelemetryLocation(): TelemetryLocation {
        return TelemetryLocation(
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = accuracyMeters,
            altitudeMeters = altitudeMeters,
            speedMetersPerSecond = speedMetersPerSecond,
        )
    }

    /**
     * Being inline lets block call suspend functions. CancellationException is rethrown so
     * coroutine cancellation is not reported as an ordinary failure; every other Throwable, Errors
     * included, becomes Result.failure.
     */
    private suspend inline fun <T> suspendResult(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Result.failure(failure)
        }
    }

    private fun controlCenterReceiptVerifier(): ControlCenterSignatureVerifier? {
        val keyId = COMMAND2_SIGNING_KEY_ID
        val encodedPublicKey = COMMAND2_SIGNING_PUBLIC_KEY_DER_BASE64
        // Both values blank means no receipt verification. Exactly one blank throws
        // IllegalArgumentException, and invalid Base64 throws from the decoder.
        if (keyId.isBlank() && encodedPublicKey.isBlank()) return null
        require(keyId.isNotBlank() && encodedPublicKey.isNotBlank()) {
            "Control-center receipt pin is only partially configured"
        }
        val publicKeyDer = Base64.getDecoder().decode(encodedPublicKey)
        return try {
            PinnedRs256Verifier(keyId, publicKeyDer)
        } finally {
            // The decoded DER buffer is zeroed after the verifier is constructed, even if
            // construction throws.
            publicKeyDer.fill(0)
        }
    }

    /**
     * Objects that live and die together: the namespace comes from the session key, and the engine
     * and gateway are closed as a unit.
     */
    internal data class ActiveSession(
        val namespace: String,
        val engine: MeshEngineControl,
        val sessionKey: SessionKeyMaterial,
        val codec: MeshWireCodec,
        val gateway: CommandServerGateway?,
    )

    companion object {
        /**
         * Minimum shared-secret length in bytes; shorter secrets mean no gateway.
         */
        private const val CONTROL_CENTER_MINIMUM_SECRET_BYTES = 32
        /**
         * 60,000 ms between forced location sends.
         */
        private const val MANUAL_LOCATION_COOLDOWN_MILLIS = 60L * 1_000L
        /**
         * Status reports: at least 300,000 ms apart, with an unchanged state repeated only after
         * 3,600,000 ms.
         */
        private const val MIN_STATUS_INTERVAL_MILLIS = 5L * 60L * 1_000L
        private const val STATUS_REFRESH_INTERVAL_MILLIS = 60L * 60L * 1_000L
        private const val TOPOLOGY_INTERVAL_MILLIS = 60L * 1_000L
        /**
         * Gateway poll interval handed to the engine config: 15,000 ms.
         */
        private const val GATEWAY_POLL_INTERVAL_MILLIS = 15L * 1_000L

        private const val APP_VERSION_NAME = "1.6.2-debug"
        /**
         * These are getters, so ControlCenterSettings is read on every access, and each new
         * session sees the current values.
         */
        private val COMMAND2_BASE_URL get() = ControlCenterSettings.baseUrl
        private val COMMAND2_API_SECRET get() = ControlCenterSettings.apiSecret
        private val COMMAND2_SIGNING_KEY_ID get() = ControlCenterSettings.receiptKeyId
        private val COMMAND2_SIGNING_PUBLIC_KEY_DER_BASE64 get() = ControlCenterSettings.receiptPublicKeyDerBase64

        /**
         * Creates the runtime object graph; only the application context of
         * [context] is retained.
         */
        fun create(context: Context): RuntimeGraph = RuntimeGraph(context)
    }
}
