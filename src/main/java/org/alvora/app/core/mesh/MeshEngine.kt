package org.alvora.app.core.mesh

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.performance.InventoryDiffEngine
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.protocol.ReplayProtector
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.AlvoRaStore

public class MeshEngine(
    private val persistence: MeshPersistence,
    private val transportFactory: MeshTransportFactory,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val gateway: MeshGateway? = null,
    private val capabilitiesProvider: () -> String = { config.capabilitiesJson },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val clock: () -> Long = System::currentTimeMillis,
    private val monotonicClock: () -> Long = { System.nanoTime() / 1_000_000L },
) : MeshEngineControl {
    /**
     * Builds the engine on top of a [AlvoRaStore], wrapped in a [AlvoRaPersistence].
     */
    public constructor(
        store: AlvoRaStore,
        transportFactory: MeshTransportFactory,
        sessionKey: SessionKeyMaterial,
        config: MeshEngineConfig,
        gateway: MeshGateway? = null,
        capabilitiesProvider: () -> String = { config.capabilitiesJson },
    ) : this(
        persistence = AlvoRaPersistence(store),
        transportFactory = transportFactory,
        sessionKey = sessionKey,
        config = config,
        gateway = gateway,
        capabilitiesProvider = capabilitiesProvider,
    )

    // A supervisor job keeps one failing child coroutine from cancelling the event loop and its
    // siblings.
    private val supervisor = SupervisorJob()
    private val scope = CoroutineScope(supervisor + dispatcher + CoroutineName("AlvoRaEngine"))
    // The event queue's capacity comes from config and limits how many requests can wait for the
    // loop at once.
    private val eventChannel = Channel<EngineEvent>(config.eventQueueCapacity)
    private val mutableState = MutableStateFlow(MeshEngineState())

    public override val state: StateFlow<MeshEngineState> = mutableState.asStateFlow()

    private val codec = MeshWireCodec()
    private val inventoryDiffEngine = InventoryDiffEngine()
    private val replayProtector = ReplayProtector(config.replayWindowEntries, config.maxFutureClockSkewMillis)
    private val shutdownRequested = AtomicBoolean(false)
    private val shutdownComplete = CompletableDeferred<Unit>()

    private var gatewayCursor: String = ""
    private var gatewayCommandCursor: String = ""
    private val gatewayPushInFlight: MutableSet<UUID> = LinkedHashSet()
    private val gatewayLastAttemptMillis = LinkedHashMap<UUID, Long>()
    private val peerRecoveryLedger = PeerRecoveryLedger(config.linkRecoveryGraceMillis)
    private val peerRecoveryJobs: MutableMap<String, Job> = LinkedHashMap()
    private val currentLinkIds: MutableMap<String, Long> = LinkedHashMap()

    private var runtime: Runtime? = null
    private var generation: Long = 0L
    private var gatewayAnnouncementRevision: Long = 0L
    private var gatewayCommandAckBatch: GatewayCommandAckBatch? = null
    private var gatewayEvidencePollInFlight: Boolean = false
    private var gatewayPollInFlight: Boolean = false
    private var lastAnnouncementMillis: Long = 0L
    private var lastGatewayPollMillis: Long = 0L
    private var lastMaintenanceMillis: Long = 0L
    private var lastSyncMillis: Long = 0L
    private var latestAnnouncementId: UUID? = null

    init {
        config.validateSessionKey(sessionKey)
        // A gateway-enabled config without a MeshGateway fails construction with
        // IllegalArgumentException; a gateway without the flag is accepted.
        require(!config.gatewayEnabled || gateway != null) {
            "Gateway is enabled but no MeshGateway callback was supplied"
        }
    }

    // Declared after the init block on purpose: property initializers and init blocks run in
    // source order, so the event loop is launched only once the session key and gateway checks
    // have passed. Moved above them, a constructor that throws would still leave a running loop.
    private val eventLoopJob = scope.launch { eventLoop() }

    override suspend fun start(): MeshEngineStartResult {
        if (shutdownRequested.get()) return MeshEngineStartResult.Shutdown
        val reply = CompletableDeferred<MeshEngineStartResult>()
        // Shutdown can begin between the flag check and this send, so a refused event is also
        // reported as Shutdown rather than waiting on a reply that never comes.
        if (!sendEvent(EngineEvent.Start(reply))) return MeshEngineStartResult.Shutdown
        return reply.await()
    }

    override suspend fun stop() {
        if (shutdownRequested.get()) return
        val reply = CompletableDeferred<Unit>()
        // When the event cannot be queued, this returns without waiting for the engine to stop.
        if (sendEvent(EngineEvent.Stop(reply))) reply.await()
    }

    override suspend fun submit(message: MeshMessage): MeshSubmitResult {
        if (shutdownRequested.get()) return MeshSubmitResult.Shutdown
        val reply = CompletableDeferred<MeshSubmitResult>()
        if (!sendEvent(EngineEvent.Submit(message, reply))) return MeshSubmitResult.Shutdown
        return reply.await()
    }

    override suspend fun markDelivered(messageId: UUID): Boolean =
        markLocalStage(messageId, AckStage.DELIVERED)

    override suspend fun markRead(messageId: UUID): Boolean =
        markLocalStage(messageId, AckStage.READ)

    private companion object {
        const val COMMAND_SERVER_NAME = "AlvoRa Control Center"
        const val COMMAND_SERVER_NODE_ID = "command-server"
        const val COMMAND_SERVER_PEER_ID = "@command-server"
        const val SERVER_RECEIPT_CURSOR_KEY = "server.receipts.v2"
        const val SERVER_TOMBSTONE_CURSOR_KEY = "server.tombstones.v2"

        // 30 min × 60 s × 1,000 ms = 1,800,000 ms.
        const val STORE_ACK_EVIDENCE_WINDOW_MILLIS = 30L * 60L * 1_000L
        const val TRANSFER_OFFER_RETRY_COOLDOWN_MILLIS = 15_000L

        const val MAX_RECONCILIATION_CANDIDATES = 256
        const val GATEWAY_RETRY_COOLDOWN_MILLIS = 15_000L
        const val MAX_GATEWAY_ATTEMPT_ENTRIES = 4_096

        // Bundle states after which the gateway no longer needs to act on a bundle.
        val FINAL_GATEWAY_STATES: Set<BundleState> = setOf(
            BundleState.GATEWAY_ACCEPTED,
            BundleState.GATEWAY_DELIVERED,
            BundleState.READ,
            BundleState.EXPIRED,
            BundleState.FAILED,
        )
    }
}
