/*
 * Runs a store-and-forward mesh messaging engine in which every handler runs one at a time in a
 * single coroutine that reads a bounded event channel. Public suspend calls enqueue an event that
 * carries a CompletableDeferred, then await it. Transport collectors, the ticker, recovery timers
 * and gateway jobs enqueue events tagged with the runtime generation, and events from an older
 * generation are dropped. Outbound messages are encoded with the session key, persisted as
 * bundles, offered to linked peers chosen by topology routing, and pushed to the gateway in server
 * mode. Inbound frames from links or gateway polls are authenticated, routed, persisted,
 * acknowledged and fanned out, and receipts move bundle states only forward.
 */
package org.alvora.app.core.mesh

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.ReceiptObjective
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.model.TargetType
import org.alvora.app.core.performance.InventoryDiffEngine
import org.alvora.app.core.protocol.LinkEnvelope
import org.alvora.app.core.protocol.LinkEnvelopeCodec
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.protocol.ReplayProtector
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.NodeEvidence
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.store.PutBundleResult
import org.alvora.app.core.store.StoredBundle
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportStartResult

/**
 * The primary constructor takes an injectable dispatcher and two clocks. clock gives wall-clock
 * millis for persistence, state stamps and expiry. monotonicClock gives elapsed millis for the
 * recovery ledger, so a wall-clock jump does not move a recovery deadline. The secondary
 * constructor only wraps a store in AlvoRaPersistence and keeps the default dispatcher and clocks.
 */
public class MeshEngine(
    private val persistence: MeshPersistence,
    private val transportFactory: MeshTransportFactory,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    internal val gateway: MeshGateway? = null,
    private val capabilitiesProvider: () -> String = { config.capabilitiesJson },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val clock: () -> Long = System::currentTimeMillis,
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

    // Parent of every coroutine the engine launches, including each runtime's gatewayJob. Because
    // it is a SupervisorJob, a failed child does not cancel the event loop or its siblings.
    // scope.cancel in shutdown tears them all down at once.
    private val supervisor = SupervisorJob()
    private val scope = CoroutineScope(supervisor + dispatcher + CoroutineName("AlvoRaEngine"))
    // Bounded by config.eventQueueCapacity, so send suspends callers, collectors and gateway jobs
    // while the loop is behind. Once the loop closes the channel, send throws
    // ClosedSendChannelException, an IllegalStateException, which sendEvent turns into false.
    internal val eventChannel = Channel<EngineEvent>(config.eventQueueCapacity)
    // Assigned only by updateState and rejectFrame, each time with a whole new MeshEngineState;
    // callers observe it read-only through state.
    private val mutableState = MutableStateFlow(MeshEngineState())

    public override val state: StateFlow<MeshEngineState> = mutableState.asStateFlow()

    private val codec = MeshWireCodec()
    private val inventoryDiffEngine = InventoryDiffEngine()
    // Fed in processInboundBundle after a bundle is durably held, and cleared during shutdown.
    private val replayProtector = ReplayProtector(config.replayWindowEntries, config.maxFutureClockSkewMillis)
    // Set once by shutdown through compareAndSet; afterwards the public calls answer with their
    // shutdown result without touching the channel.
    private val shutdownRequested = AtomicBoolean(false)
    // Completed from several places: loop exit, handleShutdown, a failed Shutdown event, and the
    // finally block in shutdown. CompletableDeferred.complete does nothing after the first call,
    // so these do not conflict.
    private val shutdownComplete = CompletableDeferred<Unit>()

    // Frame cursor handed to the next gateway poll; it moves only after a poll page had no
    // retryable frame failure.
    private var gatewayCursor: String = ""
    // Command cursor for gateway polls. It moves directly when a page needs no acknowledgements,
    // or after every acknowledgement of a batch has succeeded.
    private var gatewayCommandCursor: String = ""
    // Bundle IDs with a gateway push running; add returning false stops a second concurrent push
    // of the same bundle. Entries leave when the push result is handled or when gateway work is
    // reset.
    private val gatewayPushInFlight: MutableSet<UUID> = LinkedHashSet()
    // Insertion-ordered time of the last push attempt per bundle, used for the 15-second retry
    // cooldown. rememberGatewayAttempt keeps it at MAX_GATEWAY_ATTEMPT_ENTRIES or fewer by
    // evicting from the front.
    private val gatewayLastAttemptMillis = LinkedHashMap<UUID, Long>()
    // Tracks peers in the link-recovery grace period and hands out tokens, so a timer can tell
    // whether it still belongs to the current recovery of that peer.
    private val peerRecoveryLedger = PeerRecoveryLedger(config.linkRecoveryGraceMillis)
    // Holds at most one pending recovery timer per peer: scheduling, relinking and expiry each
    // remove the old entry.
    private val peerRecoveryJobs: MutableMap<String, Job> = LinkedHashMap()
    // Latest link ID per peer, so that a LinkClosed for a link that has since been replaced is
    // ignored.
    private val currentLinkIds: MutableMap<String, Long> = LinkedHashMap()

    // Non-null only between a start that got past the transport factory and the next stopRuntime;
    // most handlers return early when it is null.
    private var runtime: Runtime? = null
    // Incremented for each runtime, so the first run is 1. Events tagged with an older value fail
    // isCurrent, and every tagged event fails it while runtime is null.
    private var generation: Long = 0L
    private var gatewayAnnouncementRevision: Long = 0L
    // Acknowledgement batch for the last command page. While it is non-null, launchGatewayPoll
    // starts no new poll, so the command cursor is not read before the batch settles.
    private var gatewayCommandAckBatch: GatewayCommandAckBatch? = null
    // In-flight flags for the two gateway polls. The completion handlers and every gateway reset
    // clear them, so at most one poll of each kind runs at a time.
    private var gatewayEvidencePollInFlight: Boolean = false
    private var gatewayPollInFlight: Boolean = false
    // Timestamps fed to elapsed. A value of 0 counts as never, which elapsed treats as due.
    private var lastAnnouncementMillis: Long = 0L
    private var lastGatewayPollMillis: Long = 0L
    private var lastMaintenanceMillis: Long = 0L
    private var lastSyncMillis: Long = 0L
    // ID of the newest announcement this node created; it is resent to every newly opened link.
    private var latestAnnouncementId: UUID? = null

    // Runs before eventLoopJob below is initialised, so a rejected key or gateway configuration
    // throws from the constructor before the loop coroutine is launched.
    init {
        config.validateSessionKey(sessionKey)
        require(!config.gatewayEnabled || gateway != null) {
            "Gateway is enabled but no MeshGateway callback was supplied"
        }
    }

    // Launched at construction, so events can be queued and handled before start; only Start
    // creates a runtime.
    private val eventLoopJob = scope.launch { eventLoop() }

    // Returns Shutdown without waiting if shutdown has begun or the channel is already closed.
    // Otherwise it waits for handleStart, or for the Shutdown answer if the loop ends first.
    override suspend fun start(): MeshEngineStartResult {
        if (shutdownRequested.get()) return MeshEngineStartResult.Shutdown
        val reply = CompletableDeferred<MeshEngineStartResult>()
        if (!sendEvent(EngineEvent.Start(reply))) return MeshEngineStartResult.Shutdown
        return reply.await()
    }

    // Does nothing once shutdown has begun; otherwise it waits for the loop to tear down the
    // runtime.
    override suspend fun stop() {
        if (shutdownRequested.get()) return
        val reply = CompletableDeferred<Unit>()
        if (sendEvent(EngineEvent.Stop(reply))) reply.await()
    }

    // Validation, persistence and first offers all happen on the loop, and the caller only awaits
    // the answer. The answer is Shutdown when the event cannot be queued.
    override suspend fun submit(message: MeshMessage): MeshSubmitResult {
        if (shutdownRequested.get()) return MeshSubmitResult.Shutdown
        val reply = CompletableDeferred<MeshSubmitResult>()
        if (!sendEvent(EngineEvent.Submit(message, reply))) return MeshSubmitResult.Shutdown
        return reply.await()
    }

    // Both delegate to markLocalStage, which answers false for anything but a held bundle
    // addressed to this node that allows receipts.
    override suspend fun markDelivered(messageId: UUID): Boolean =
        markLocalStage(messageId, AckStage.DELIVERED)

    override suspend fun markRead(messageId: UUID): Boolean =
        markLocalStage(messageId, AckStage.READ)

    /**
     * Mark a stage as observed locally for one of this device's outbound
     * messages.
     */
    private suspend fun markLocalStage(
        messageId: UUID,
        stage: AckStage,
    ): Boolean {
        if (shutdownRequested.get()) return false
        val reply = CompletableDeferred<Boolean>()
        val event =
            EngineEvent.MarkLocalStage(
                messageId = messageId,
                stage = stage,
                reply = reply,
            )
        if (!sendEvent(event)) return false
        // If the handler throws, completeFailedCommand answers false.
        return reply.await()
    }

    override suspend fun requestContactSync() {
        if (shutdownRequested.get()) return
        val reply = CompletableDeferred<Unit>()
        val event = EngineEvent.Sync(reply = reply)
        if (sendEvent(event)) {
            reply.await()
        }
    }

    override suspend fun gatewayAvailabilityChanged() {
        if (shutdownRequested.get()) return
        val reply = CompletableDeferred<Unit>()
        val event = EngineEvent.GatewayAvailabilityChanged(reply = reply)
        if (sendEvent(event)) {
            reply.await()
        }
    }

    // Only the first caller sends Shutdown; later and concurrent callers go straight to waiting on
    // shutdownComplete and the loop job. The finally block runs even if the caller is cancelled
    // while waiting, so the key is closed and the scope cancelled either way.
    override suspend fun shutdown() {
        try {
            if (shutdownRequested.compareAndSet(false, true)) {
                val reply = CompletableDeferred<Unit>()
                val event = EngineEvent.Shutdown(reply = reply)
                // Allow through: shutdownRequested has just been set above
                if (sendEvent(event, allowDuringShutdown = true)) {
                    reply.await()
                } else {
                    // Channel is closed, so the event loop is no longer running
                    shutdownComplete.complete(Unit)
                }
            }
            // Waits for the loop's own cleanup, then for the loop coroutine itself to finish.
            shutdownComplete.await()
            eventLoopJob.join()
        } finally {
            // Always release the session key material, even if shutdown failed.
            runCatching { sessionKey.close() }
            shutdownComplete.complete(Unit)
            // Cancels the supervisor and with it every remaining child, including collectors and
            // timers.
            scope.cancel()
        }
    }

    // Answers whether the event entered the channel. send suspends while the buffer is full, so
    // callers are paced by the loop.
    private suspend fun sendEvent(
        event: EngineEvent,
        allowDuringShutdown: Boolean = false,
    ): Boolean {
        if (!allowDuringShutdown && shutdownRequested.get()) return false
        return try {
            eventChannel.send(event)
            true
        } catch (_: IllegalStateException) {
            false
        }
    }

    // Handles one event at a time in one coroutine, which is why the plain var fields and maps are
    // used without locks. A handler failure is written to lastError and the event's reply is
    // answered by completeFailedCommand, so the caller does not hang. Cancellation is rethrown and
    // ends the loop. Every exit closes the channel, answers queued replies and completes
    // shutdownComplete.
    private suspend fun eventLoop() {
        try {
            for (event in eventChannel) {
                // Set by Shutdown; the loop ends once that event has been handled, even if handling failed.
                var stopLoop = false
                try {
                    // Each event with a reply gets it completed in its branch. Events tagged with
                    // a generation are dropped without effect when they come from a runtime that
                    // is no longer current.
                    when (event) {
                        is EngineEvent.Start -> event.reply.complete(handleStart())
                        is EngineEvent.Stop -> {
                            stopRuntime()
                            event.reply.complete(Unit)
                        }
                        is EngineEvent.Submit -> event.reply.complete(handleSubmit(event.message))
                        is EngineEvent.MarkLocalStage ->
                            event.reply.complete(handleMarkLocalStage(event.messageId, event.stage))
                        is EngineEvent.Sync -> {
                            syncEveryContact()
                            event.reply.complete(Unit)
                        }
                        is EngineEvent.GatewayAvailabilityChanged -> {
                            handleGatewayAvailabilityChanged()
                            event.reply.complete(Unit)
                        }
                        is EngineEvent.Transport ->
                            if (isCurrent(event.generation)) handleTransportEvent(event.event)
                        is EngineEvent.TransportSnapshotChanged ->
                            if (isCurrent(event.generation)) handleTransportSnapshotChanged(event.snapshot)
                        is EngineEvent.PeerRecoveryElapsed ->
                            if (isCurrent(event.generation)) handlePeerRecoveryElapsed(event.peerId, event.token)
                        is EngineEvent.Tick -> if (isCurrent(event.generation)) handleTick(event.nowMillis)
                        is EngineEvent.GatewayPushCompleted ->
                            if (isCurrent(event.generation)) handleGatewayPushResult(event.bundleId, event.result)
                        is EngineEvent.GatewayPollCompleted ->
                            if (isCurrent(event.generation)) handleGatewayPollResult(event.result)
                        is EngineEvent.GatewayEvidencePollCompleted ->
                            if (isCurrent(event.generation)) handleGatewayEvidencePollResult(event.result)
                        is EngineEvent.GatewayCommandAckCompleted ->
                            if (isCurrent(event.generation)) {
                                handleGatewayCommandAckResult(
                                    commandId = event.commandId,
                                    result = event.result,
                                )
                            }
                        is EngineEvent.Shutdown -> {
                            stopLoop = true
                            handleShutdown(event.reply)
                        }
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation of the loop must not be swallowed as an ordinary handler
                    // failure.
                    throw cancelled
                } catch (failure: Throwable) {
                    reportFailure(failure)
                    // Gives a command event its failure answer; events without a reply need none.
                    completeFailedCommand(event, failure)
                }
                if (stopLoop) break
            }
        } catch (cause: Throwable) {
            // Abnormal exit, for example through cancellation: the same cleanup as the normal path
            // runs before the cause is rethrown.
            eventChannel.close()
            cancelPendingReplies()
            shutdownComplete.complete(Unit)
            throw cause
        }
        // Reached after the Shutdown event breaks the loop. Closing first makes later sends fail,
        // then queued events get their shutdown answers.
        eventChannel.close()
        cancelPendingReplies()
        shutdownComplete.complete(Unit)
    }

    /**
     * Events queued behind Shutdown are never handled; their callers get the shutdown answer
     * instead of waiting forever.
     */
    private fun cancelPendingReplies() {
        // A closed channel still hands out its buffered elements through tryReceive, so this
        // drains them until it reports nothing. Transport, tick and gateway events are simply
        // discarded.
        while (true) {
            when (val event = eventChannel.tryReceive().getOrNull() ?: return) {
                is EngineEvent.Start -> event.reply.complete(MeshEngineStartResult.Shutdown)
                is EngineEvent.Submit -> event.reply.complete(MeshSubmitResult.Shutdown)
                is EngineEvent.MarkLocalStage -> event.reply.complete(false)
                is EngineEvent.Stop -> event.reply.complete(Unit)
                is EngineEvent.Sync -> event.reply.complete(Unit)
                is EngineEvent.GatewayAvailabilityChanged -> event.reply.complete(Unit)
                is EngineEvent.Shutdown -> event.reply.complete(Unit)
                else -> Unit
            }
        }
    }

    // Order of steps: publish STARTING, create the transport, bump the generation, start the
    // collectors, install the runtime, mark links offline, then start the transport. On success it
    // starts the ticker and the periodic work.
    private suspend fun handleStart(): MeshEngineStartResult {
        if (runtime != null) {
            return MeshEngineStartResult.AlreadyRunning
        }

        // Clears peers and the previous error so the state shows a fresh start.
        updateState(
            phase = MeshEnginePhase.STARTING,
            running = false,
            linkedPeerIds = emptySet(),
            recoveringPeerIds = emptySet(),
            lastError = null,
        )
        // Leftover recovery timers and link IDs from an earlier run are dropped before the new run
        // begins.
        cancelPeerRecoveryTimers()

        // A factory failure leaves runtime null and generation unchanged, so the engine can be
        // started again.
        val transport = try {
            transportFactory.create()
        } catch (failure: Throwable) {
            reportFailure(failure, MeshEnginePhase.ERROR)
            return MeshEngineStartResult.Rejected("TRANSPORT_FACTORY", safeMessage(failure))
        }

        // The generation is bumped before the collectors launch, so every event they send carries
        // the new value.
        val runGeneration = ++generation
        val eventJob = scope.launch(CoroutineName("AlvoRaTransportEvents")) {
            transport.collectTransportEvents(this@MeshEngine, runGeneration)
        }
        val snapshotJob = scope.launch(CoroutineName("AlvoRaTransportState")) {
            transport.collectTransportSnapshots(this@MeshEngine, runGeneration)
        }
        // gatewayJob is a child of the supervisor, so stopRuntime can cancel all gateway pushes,
        // polls and acks of this run together.
        val localRuntime = Runtime(
            generation = runGeneration,
            transport = transport,
            eventJob = eventJob,
            snapshotJob = snapshotJob,
            gatewayJob = SupervisorJob(supervisor),
        )
        // Installed before transport.start, so events the transport emits during start already
        // pass isCurrent.
        runtime = localRuntime
        val result = try {
            // Links persisted from an earlier run are reset to offline before any new link can
            // open.
            persistence.markAllLinksOffline(sessionKey.incidentNamespace, clock())
            transport.start()
        } catch (failure: Throwable) {
            // If marking or starting throws, the runtime is torn down in ERROR and the original
            // failure is rethrown, with any teardown failure attached as suppressed. The loop then
            // answers Start with ENGINE_FAILURE.
            runCatching { stopRuntime(MeshEnginePhase.ERROR) }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }

        return when (result) {
            TransportStartResult.Started,
            TransportStartResult.AlreadyRunning -> {
                val now = clock()
                // Set through runtime because startTicker returns null when periodic work is
                // disabled.
                runtime?.tickerJob = startTicker(runGeneration)
                // Sync and maintenance become due one full interval from now. A zero gateway poll
                // time makes gateway polling due on the first tick.
                lastSyncMillis = now
                lastMaintenanceMillis = now
                lastGatewayPollMillis = 0L
                updateState(
                    phase = MeshEnginePhase.RUNNING,
                    running = true,
                    linkedPeerIds = emptySet(),
                    recoveringPeerIds = emptySet(),
                    transport = transport.snapshot.value,
                )
                // An announcement is created and offered right away, then the queue count and
                // gateway work run, all before the Start reply is completed.
                createNodeAnnouncement(now)
                refreshQueueCount(now)
                scheduleGatewayWork(now)
                MeshEngineStartResult.Started
            }

            is TransportStartResult.Rejected -> {
                // A transport that refuses to start leaves the engine in ERROR with no runtime.
                // lastError is set after stopRuntime because stopRuntime keeps the previous error.
                stopRuntime(MeshEnginePhase.ERROR)
                updateState(
                    lastError = "${result.code}: ${result.detail}",
                )
                MeshEngineStartResult.Rejected(result.code, result.detail)
            }
        }
    }

    // Creates one ticker per runtime; handleTick then checks each interval on its own. For
    // example, with sync at 30 000, announcements at 60 000, maintenance at 300 000 and the
    // gateway disabled, ticks come every 30 000 ms, because the gateway interval is left out
    // through Long.MAX_VALUE.
    private fun startTicker(runGeneration: Long): Job? {
        if (!config.periodicWorkEnabled) return null
        // Tick at the shortest of the enabled periodic intervals.
        val tickMillis = minOf(
            config.syncIntervalMillis,
            config.announcementIntervalMillis,
            config.maintenanceIntervalMillis,
            if (config.gatewayEnabled) config.gatewayPollIntervalMillis else Long.MAX_VALUE,
        )
        return scope.launch(CoroutineName("AlvoRaMaintenance")) {
            startTickerAction(this, tickMillis, this@MeshEngine, runGeneration)
        }
    }

    /**
     * Tears down the current runtime: its jobs, gateway work, recovery timers and transport. The
     * engine ends in [finalPhase] with no linked or recovering peers.
     */
    private suspend fun stopRuntime(finalPhase: MeshEnginePhase = MeshEnginePhase.STOPPED) {
        // Clearing runtime first makes every later tagged event of this run fail isCurrent, and it
        // keeps a second call from tearing down the same runtime twice.
        val active = runtime
        runtime = null
        if (active != null) {
            updateState(phase = MeshEnginePhase.STOPPING)
            active.tickerJob?.cancel()
            active.eventJob.cancel()
            active.snapshotJob.cancel()
            active.gatewayJob.cancel()
            // Asks the gateway callback to abandon calls that the cancelled jobs may still have
            // open.
            gateway?.cancelInFlight()
        }
        // Gateway bookkeeping is reset even when no runtime was active, so the next start begins
        // clean; the attempt cooldown map is kept.
        cancelPeerRecoveryTimers()
        gatewayPushInFlight.clear()
        gatewayPollInFlight = false
        gatewayEvidencePollInFlight = false
        gatewayCommandAckBatch = null
        // If transport.stop throws, the finally block still marks links offline and publishes
        // finalPhase, and the exception then reaches the caller.
        try {
            active?.transport?.stop()
        } finally {
            if (active != null) persistence.markAllLinksOffline(sessionKey.incidentNamespace, clock())
            // Keeps the last known transport snapshot when there was no runtime to read one from.
            updateState(
                phase = finalPhase,
                running = false,
                linkedPeerIds = emptySet(),
                recoveringPeerIds = emptySet(),
                transport = active?.transport?.snapshot?.value ?: mutableState.value.transport,
            )
        }
    }

    // Failures from stopRuntime and from closing the key are captured instead of thrown, so the
    // finally block clears all runtime bookkeeping, sets phase SHUTDOWN and completes the reply.
    // runCatching around updateState keeps the reply completing even if publishing state fails.
    private suspend fun handleShutdown(reply: CompletableDeferred<Unit>) {
        // The first cleanup failure is reported as the last error of the final state.
        var cleanupFailure: Throwable? = null

        try {
            stopRuntime()
        } catch (failure: Throwable) {
            cleanupFailure = failure
        }

        try {
            sessionKey.close()
        } catch (failure: Throwable) {
            if (cleanupFailure == null) {
                cleanupFailure = failure
            }
        } finally {
            runtime?.tickerJob?.cancel()
            runtime?.eventJob?.cancel()
            runtime?.snapshotJob?.cancel()
            runtime = null

            gatewayPushInFlight.clear()
            gatewayLastAttemptMillis.clear()
            gatewayPollInFlight = false
            gatewayEvidencePollInFlight = false
            gatewayCommandAckBatch = null
            // Replay history is cleared here, not on a plain stop.
            replayProtector.clear()
            cancelPeerRecoveryTimers()

            runCatching {
                updateState(
                    phase = MeshEnginePhase.SHUTDOWN,
                    running = false,
                    linkedPeerIds = emptySet(),
                    recoveringPeerIds = emptySet(),
                    lastError = cleanupFailure?.safeMessage() ?: mutableState.value.lastError,
                )
            }

            reply.complete(Unit)
            shutdownComplete.complete(Unit)
        }
    }

    // Checks run in order and the first failure is returned: incident namespace, sender identity,
    // expiry, then a node target equal to this node. Broadcast and server targets pass the last
    // check.
    private suspend fun handleSubmit(message: MeshMessage): MeshSubmitResult {
        if (message.incidentNamespace != sessionKey.incidentNamespace) {
            return MeshSubmitResult.Rejected("Message belongs to another incident")
        }

        if (message.senderId != config.localNodeId) {
            return MeshSubmitResult.Rejected("Message sender is not the local node")
        }

        val nowMillis = clock()

        if (message.isExpired(nowMillis)) {
            return MeshSubmitResult.Rejected("Message has expired")
        }

        if ((message.target as? MessageTarget.Node)?.nodeId == config.localNodeId) {
            return MeshSubmitResult.Rejected("A node message cannot target itself")
        }

        return storeLocalMessage(message, nowMillis, offerImmediately = true)
    }

    // Encodes with the session key and persists the result as a QUEUED local bundle. On a fresh
    // insert it refreshes the queue count, offers the bundle to peers if asked, and pushes
    // server-mode messages to the gateway. A duplicate answers Stored with duplicate = true and
    // does none of this follow-up work.
    private suspend fun storeLocalMessage(
        message: MeshMessage,
        nowMillis: Long,
        offerImmediately: Boolean,
    ): MeshSubmitResult {
        val encodedFrame = try {
            codec.encode(message, sessionKey)
        } catch (failure: Throwable) {
            return MeshSubmitResult.Rejected(failure.safeMessage())
        }

        // Local bundles are stored at hop 0; sendBundle puts hop 1 on the wire for the first link.
        val stored = storedBundle(
            message = message,
            encryptedFrame = encodedFrame,
            hopCount = 0,
            localOrigin = true,
            state = BundleState.QUEUED,
            nowMillis = nowMillis,
        )

        val persistResult = persistence.putBundle(bundle = stored, nowMillis = nowMillis)

        when (persistResult) {
            PutBundleResult.INSERTED ->
                refreshQueueCount(nowMillis)

            PutBundleResult.DUPLICATE ->
                return MeshSubmitResult.Stored(
                    messageId = message.id,
                    duplicate = true,
                )

            PutBundleResult.REJECTED_QUOTA ->
                return MeshSubmitResult.Rejected("Durable mesh queue is full")

            PutBundleResult.CONFLICT ->
                return MeshSubmitResult.Rejected(
                    "Another authenticated frame already uses this message ID",
                )
        }

        if (offerImmediately) {
            // Receipt paths pass false and then offer the bundle reloaded from persistence
            // themselves.
            offerBundle(stored)
        }

        // launchGatewayPush itself skips bundles that are not server-targeted, and skips all
        // bundles while the gateway is unavailable.
        if (message.routePolicy.mode == ChatMode.SERVER) {
            launchGatewayPush(stored)
        }

        return MeshSubmitResult.Stored(
            messageId = message.id,
            duplicate = false,
        )
    }

    // Peer loss, send status and consent events change nothing here; link loss is handled through
    // LinkClosed and snapshots.
    private suspend fun handleTransportEvent(event: MeshTransportEvent) {
        when (event) {
            is MeshTransportEvent.PeerDiscovered -> observeDiscoveredPeer(event)

            is MeshTransportEvent.PeerLost -> Unit

            is MeshTransportEvent.LinkOpened ->
                handleLinkOpened(event.peerId, event.linkId)

            is MeshTransportEvent.LinkClosed ->
                handleLinkClosed(event.peerId, event.linkId)

            is MeshTransportEvent.FrameReceived ->
                handleLinkFrame(event.peerId, event.frame)

            is MeshTransportEvent.SendStatusChanged -> Unit

            is MeshTransportEvent.Error -> {
                updateState(
                    lastError = "${event.code}: ${event.detail}",
                )
            }

            is MeshTransportEvent.SystemConsentMayBeRequired -> Unit
        }
    }

    // Does nothing without a runtime. Any earlier timer for the peer is cancelled before the new
    // one is stored, so each peer has at most one timer.
    private fun schedulePeerRecovery(peerId: String, token: Long, delayMillis: Long) {
        val active = runtime ?: return
        val runGeneration = active.generation
        peerRecoveryJobs.remove(peerId)?.cancel()
        // The coroutine name carries at most the first 12 characters of the peer ID.
        // A timer started under an earlier runtime generation must not expire peers after a
        // restart: its PeerRecoveryElapsed event fails the generation check.
        val job = scope.launch(CoroutineName("AlvoRaPeerRecovery-${peerId.take(PRIVATE_ID_LOG_LENGTH)}")) {
            schedulePeerRecoveryAction(delayMillis, this@MeshEngine, runGeneration, peerId, token)
        }
        peerRecoveryJobs[peerId] = job
    }

    // Reads the runtime's current snapshot rather than the one in the event, since the queued one
    // may already be out of date. A stopped transport clears linked and recovering peers and marks
    // them offline. A running transport whose snapshot is authoritative sends vanished linked
    // peers into recovery.
    private suspend fun handleTransportSnapshotChanged(observedSnapshot: MeshTransportSnapshot) {
        val snapshot = runtime?.transport?.snapshot?.value ?: observedSnapshot
        val transportStopped = !snapshot.running &&
            (
                snapshot.phase == MeshTransportPhase.STOPPED ||
                    snapshot.phase == MeshTransportPhase.ERROR
                )
        if (transportStopped) {
            // Taken before updateState clears them, so the persistence calls below know which
            // peers to mark offline.
            val previouslyLinked = mutableState.value.linkedPeerIds
            val previouslyRecovering = mutableState.value.recoveringPeerIds
            cancelPeerRecoveryTimers()
            updateState(
                linkedPeerIds = emptySet(),
                recoveringPeerIds = emptySet(),
                transport = snapshot,
            )
            // No peers were known, so there is nothing to persist.
            if (previouslyLinked.isEmpty() && previouslyRecovering.isEmpty()) return
            var persistenceFailure: Throwable? = null
            if (previouslyLinked.isNotEmpty()) {
                try {
                    persistence.markAllLinksOffline(sessionKey.incidentNamespace, clock())
                } catch (failure: Throwable) {
                    // The first failure is kept and later ones are attached as suppressed, so
                    // every peer is attempted before anything is thrown.
                    persistenceFailure = persistenceFailure?.also {
                        it.addSuppressed(failure)
                    } ?: failure
                }
            }
            previouslyRecovering.forEach { peerId ->
                try {
                    persistence.markLinkOffline(sessionKey.incidentNamespace, peerId, clock())
                } catch (failure: Throwable) {
                    persistenceFailure = persistenceFailure?.also {
                        it.addSuppressed(failure)
                    } ?: failure
                }
            }
            persistenceFailure?.let { throw it }
            return
        }
        // A snapshot that is not stopped is always published, even one that is not authoritative
        // for link removal.
        updateState(transport = snapshot)
        // A snapshot in a phase outside the list, for example, keeps every currently linked peer
        // linked.
        if (!snapshot.isAuthoritativeForLinkRemoval()) return

        // Peers missing from an authoritative snapshot enter recovery instead of being dropped at once.
        var snapshotFailure: Throwable? = null
        (mutableState.value.linkedPeerIds - snapshot.linkedPeerIds).forEach { peerId ->
            try {
                beginPeerRecovery(peerId)
            } catch (failure: Throwable) {
                snapshotFailure = snapshotFailure?.also { it.addSuppressed(failure) } ?: failure
            }
        }
        snapshotFailure?.let { throw it }
    }

    // Ignored for peers that are not linked, so repeated close events or snapshots cannot start a
    // second recovery. The link ID is dropped so a later LinkClosed for the old link is ignored,
    // and the ledger issues a token. State is published before the timer starts and before the
    // persistence write.
    private suspend fun beginPeerRecovery(peerId: String) {
        if (peerId !in mutableState.value.linkedPeerIds) return
        currentLinkIds.remove(peerId)
        val remainingLinkedPeerIds = mutableState.value.linkedPeerIds - peerId
        val recovery = peerRecoveryLedger.begin(
            peerId = peerId,
            nowElapsedMillis = monotonicClock(),
        )
        updateState(
            linkedPeerIds = remainingLinkedPeerIds,
            recoveringPeerIds = peerRecoveryLedger.peerIds(),
        )
        schedulePeerRecovery(
            peerId = recovery.peerId,
            token = recovery.token,
            delayMillis = config.linkRecoveryGraceMillis,
        )
        persistence.markLinkRecovering(sessionKey.incidentNamespace, peerId)
    }

    // True only while the transport is running in one of the listed phases; a snapshot that is not
    // running never removes links through this path.
    private fun MeshTransportSnapshot.isAuthoritativeForLinkRemoval(): Boolean {
        return running && phase in setOf(
            MeshTransportPhase.DISCOVERING,
            MeshTransportPhase.CONNECTING,
            MeshTransportPhase.NETWORK_READY,
            MeshTransportPhase.GROUP_FORMED,
            MeshTransportPhase.LINKED,
            MeshTransportPhase.BACKOFF,
            MeshTransportPhase.ERROR,
        )
    }

    // Discovery alone records the peer as previously seen, not linked, with no hop count. Its
    // report expires announcementLifetimeMillis after lastSeenMillis; for example, a peer seen at
    // 1 000 with a 600 000 lifetime expires at 601 000.
    private suspend fun observeDiscoveredPeer(event: MeshTransportEvent.PeerDiscovered) {
        val peer = event.peer
        persistence.upsertNode(
            NodeObservation(
                incidentNamespace = sessionKey.incidentNamespace,
                nodeId = peer.peerId,
                displayName = peer.peerId,
                evidence = NodeEvidence.DIRECT_PREVIOUS,
                lastDirectSeenMillis = null,
                lastReportedMillis = peer.lastSeenMillis,
                reportExpiresMillis = peer.lastSeenMillis + config.announcementLifetimeMillis,
                viaNodeId = null,
                hopCount = null,
                signalDbm = null,
                capabilitiesJson = "{}",
                directLinked = false,
            ),
        )
    }

    // An opening with a non-positive link ID is refused and recorded as an error. A repeated event
    // for the same link of an already linked peer is ignored. Otherwise recovery is cancelled, the
    // peer becomes linked, the node table records a direct link at hop 1, and the newest
    // announcement and then the inventory are sent to it.
    private suspend fun handleLinkOpened(
        peerId: String,
        linkId: Long,
    ) {
        if (linkId <= 0L) {
            updateState(
                lastError = "Transport reported an invalid link ID for $peerId",
            )
            return
        }
        if (currentLinkIds[peerId] == linkId && peerId in mutableState.value.linkedPeerIds) return
        val openedAt = clock()
        currentLinkIds[peerId] = linkId
        // A peer that relinks during its grace period leaves recovery without being marked
        // offline.
        peerRecoveryJobs.remove(peerId)?.cancel()
        peerRecoveryLedger.linkedAgain(peerId)
        updateState(
            linkedPeerIds = mutableState.value.linkedPeerIds + peerId,
            recoveringPeerIds = peerRecoveryLedger.peerIds(),
        )
        persistence.upsertNode(
            NodeObservation(
                incidentNamespace = sessionKey.incidentNamespace,
                nodeId = peerId,
                displayName = peerId,
                evidence = NodeEvidence.DIRECT_ACTIVE,
                lastDirectSeenMillis = openedAt,
                lastReportedMillis = openedAt,
                reportExpiresMillis = openedAt + config.announcementLifetimeMillis,
                viaNodeId = null,
                hopCount = 1,
                signalDbm = null,
                capabilitiesJson = "{}",
                directLinked = true,
            ),
        )

        // The announcement goes out before the inventory, and it is resent only if it is still in
        // persistence.
        latestAnnouncementId?.let { id ->
            persistence.bundle(id)?.let { announcement ->
                sendBundle(
                    peerId,
                    announcement,
                    routingContext(openedAt),
                )
            }
        }
        sendInventory(peerId, openedAt)
    }

    // A close without a peer ID cannot be matched and is ignored.
    private suspend fun handleLinkClosed(peerId: String?, linkId: Long) {
        if (peerId == null) return

        // Ignore close events for a link that has since been replaced by a newer one.
        if (currentLinkIds[peerId] != linkId) return
        if (peerId !in mutableState.value.linkedPeerIds) return
        beginPeerRecovery(peerId)
    }

    // The ledger compares the timer's token and the monotonic time with its own record. A stale
    // token is ignored, an early timer is rescheduled for the remaining time, and only an expired
    // recovery marks the link offline. The recovering set is published even if persistence throws.
    private suspend fun handlePeerRecoveryElapsed(peerId: String, token: Long) {
        when (val decision = peerRecoveryLedger.evaluateExpiry(peerId, token, monotonicClock())) {
            PeerRecoveryLedger.ExpiryDecision.Stale -> return
            is PeerRecoveryLedger.ExpiryDecision.Wait -> {
                schedulePeerRecovery(peerId, token, decision.remainingMillis)
                return
            }
            PeerRecoveryLedger.ExpiryDecision.Expired -> Unit
        }
        // The job that delivered this event is finished, so its entry is removed without
        // cancelling it.
        peerRecoveryJobs.remove(peerId)
        // A peer linked again meanwhile stays online.
        if (peerId in mutableState.value.linkedPeerIds) return
        try {
            persistence.markLinkOffline(
                incidentNamespace = sessionKey.incidentNamespace,
                peerId = peerId,
                nowMillis = clock()
            )
        } finally {
            updateState(recoveringPeerIds = peerRecoveryLedger.peerIds())
        }
    }

    // Also forgets link IDs, so every LinkClosed is ignored until links open again.
    private fun cancelPeerRecoveryTimers() {
        peerRecoveryJobs.values.forEach(Job::cancel)
        peerRecoveryJobs.clear()
        peerRecoveryLedger.clear()
        currentLinkIds.clear()
    }

    // A frame that does not decode as an envelope only bumps rejectedFrames and lastError; the
    // link itself is not touched.
    private suspend fun handleLinkFrame(peerId: String, frame: ByteArray) {
        val envelope = runCatching { LinkEnvelopeCodec.decode(frame) }
            .getOrElse { error ->
                rejectFrame(detail = error.safeMessage())
                return
            }
        when (envelope) {
            is LinkEnvelope.Inventory -> handleInventory(peerId, envelope)
            is LinkEnvelope.Bundle -> processInboundBundle(
                peerId = peerId,
                advertisedBundleId = envelope.bundleId,
                observedHopCount = envelope.hopCount,
                rawFrame = envelope.rawFrame,
                acknowledgeLink = true
            )
            is LinkEnvelope.StoreAck -> handleStoreAck(peerId, envelope.bundleId)
        }
    }

    // Answers a peer's inventory by sending the local bundles it lacks. Local IDs are parsed in
    // canonical form, paired with their stored text, and compared as packed UUIDs; the indexes
    // returned point into localLookup. Candidates come from persistence, keep only the missing
    // IDs, are ordered by the comparator chain, must still route to this peer, and are capped at
    // maxBundlesPerContact.
    private suspend fun handleInventory(peerId: String, inventory: LinkEnvelope.Inventory) {
        val occurredAt = clock()
        val localLookup = persistence.inventoryIds(sessionKey.incidentNamespace, occurredAt, config.inventoryLimit)
            .mapNotNull { encoded -> parseCanonicalUuid(encoded)?.let { encoded to it } }
        val localIds = localLookup.map(Pair<String, UUID>::second)
        val remoteIds = inventory.bundleIds.mapNotNull(::parseCanonicalUuid)
        val missingIndexes = inventoryDiffEngine.missingIndices(
            localPairs = inventoryDiffEngine.pack(localIds),
            remotePairs = inventoryDiffEngine.pack(remoteIds)
        )
        // For example, if missingIndices returns [0, 2] for local IDs [A, B, C], missingIds holds
        // the stored strings of A and C.
        val missingIds = missingIndexes.asSequence().map { index -> localLookup[index].first }.toHashSet()
        // Nothing to offer, so persistence is not queried.
        if (missingIds.isEmpty()) return
        val stored = persistence.sendCandidates(
            incidentNamespace = sessionKey.incidentNamespace,
            peerId = peerId,
            remoteInventory = inventory.bundleIds.toHashSet(),
            offerIds = missingIds,
            nowMillis = occurredAt,
            limit = MAX_RECONCILIATION_CANDIDATES
        )
        val routing = routingContext(occurredAt)
        // The ID filter keeps only bundles named in missingIds, whatever sendCandidates returns.
        stored.asSequence()
            .filter { bundle -> bundle.id.toString() in missingIds }
            .sortedWith(
                InventoryThenById(InventoryThenByCreatedAt(InventoryThenByPriorityDescending(PayloadTypeOrderComparator())))
            )
            .filter { bundle ->
                peerId in TopologyRouteSelection.selectPeers(bundle, routing).peerIds
            }
            .take(config.maxBundlesPerContact)
            .forEach { bundle -> sendBundle(peerId, bundle, routing) }
    }

    // Shared by link frames, gateway frames and gateway commands. It authenticates and decodes the
    // frame, checks the advertised ID, and lets MeshRouting accept or reject the message. It then
    // persists a destination or relay copy, store-acknowledges link deliveries, and applies
    // payload effects, receipts and fan-out. Of the outcomes, only RETRYABLE_REJECT holds a
    // gateway cursor back.
    private suspend fun processInboundBundle(
        peerId: String,
        advertisedBundleId: String?,
        observedHopCount: Int,
        rawFrame: ByteArray,
        acknowledgeLink: Boolean,
    ): InboundOutcome {
        val message = runCatching { codec.decode(rawFrame, sessionKey) }.getOrElse { error ->
            rejectFrame(error.safeMessage())
            return InboundOutcome.PERMANENT_REJECT
        }
        // A link envelope names a bundle ID that must equal the ID inside the authenticated frame;
        // gateway frames pass null and skip this check.
        if (advertisedBundleId != null && advertisedBundleId != message.id.toString()) {
            rejectFrame("Link bundle ID does not match its authenticated message ID")
            return InboundOutcome.PERMANENT_REJECT
        }

        val now = clock()
        val routing = MeshRouting.inspectInbound(
            message = message,
            observedHopCount = observedHopCount,
            localNodeId = config.localNodeId,
            gatewayAvailable = gatewayAvailable(),
            nowMillis = now,
            maxFutureClockSkewMillis = config.maxFutureClockSkewMillis,
        )
        if (routing is InboundRoutingDecision.Reject) {
            rejectFrame(routing.reason)
            return InboundOutcome.PERMANENT_REJECT
        }
        // Any decision that is not Reject is taken as Accept.
        val disposition = (routing as InboundRoutingDecision.Accept).disposition

        // Only messages for this node are kept as destination copies; everything else is held for
        // relaying.
        val ownership = when (disposition) {
            InboundDisposition.LOCAL_DESTINATION -> BundleState.DESTINATION_STORED
            InboundDisposition.BROADCAST,
            InboundDisposition.RELAY,
            InboundDisposition.GATEWAY,
            -> BundleState.RELAY_STORED
        }
        // Inbound bundles keep the hop count observed on the wire and the raw frame as received.
        val candidate = storedBundle(
            message = message,
            encryptedFrame = rawFrame,
            hopCount = observedHopCount,
            localOrigin = false,
            state = ownership,
            nowMillis = now,
        )
        val persist = persistence.putBundle(candidate, now)
        // The store-ack goes out before CONFLICT and QUOTA are handled, and only for results where
        // this node now holds the bundle.
        if ((persist == PutBundleResult.INSERTED || persist == PutBundleResult.DUPLICATE) &&
            acknowledgeLink
        ) {
            sendStoreAck(peerId, message.id)
        }
        val stored = when (persist) {
            PutBundleResult.INSERTED -> candidate
            // A duplicate continues with the copy already stored, so its existing state and hop
            // count are used. If that copy cannot be reloaded, processing stops.
            PutBundleResult.DUPLICATE ->
                persistence.bundle(message.id) ?: return InboundOutcome.DUPLICATE
            PutBundleResult.CONFLICT -> {
                rejectFrame("Conflicting ciphertext reused an existing message ID")
                return InboundOutcome.PERMANENT_REJECT
            }
            // A full queue is the one retryable outcome, so a gateway page that hit it keeps its
            // cursor.
            PutBundleResult.REJECTED_QUOTA -> {
                rejectFrame("Durable mesh queue rejected the bundle", retryable = true)
                return InboundOutcome.RETRYABLE_REJECT
            }
        }

        replayProtector.inspect(message, observedHopCount, config.localNodeId, now)
        if (persist == PutBundleResult.INSERTED) {
            // Only fresh inserts count as received.
            updateState(receivedBundles = mutableState.value.receivedBundles + 1)
        }
        // Duplicates still run the committed handling below, so their receipts and fan-out are
        // attempted again.
        handleCommittedInbound(peerId, stored, message, disposition, now)
        refreshQueueCount(now)
        return if (persist == PutBundleResult.INSERTED) {
            InboundOutcome.COMMITTED
        } else {
            InboundOutcome.DUPLICATE
        }
    }

    // Runs for every bundle that is now held locally, new or duplicate. Receipts and announcements
    // are applied before any receipt is emitted or the bundle is forwarded.
    private suspend fun handleCommittedInbound(
        peerId: String,
        stored: StoredBundle,
        message: MeshMessage,
        disposition: InboundDisposition,
        nowMillis: Long,
    ) {
        // Apply payload-specific state before receipts and fan-out.
        when (val payload = message.payload) {
            is MessagePayload.Receipt ->
                applyReceipt(payload.value, message.senderId, nowMillis)
            is MessagePayload.NodeAnnouncement ->
                observeAnnouncement(peerId, stored.hopCount, payload)
            is MessagePayload.Text -> Unit
        }

        // A node-targeted message yields DESTINATION_STORED at its destination and RELAY_STORED on
        // a relay; broadcast and gateway dispositions emit nothing for it.
        if (message.allowsReceiptGeneration && message.target is MessageTarget.Node) {
            when (disposition) {
                InboundDisposition.LOCAL_DESTINATION ->
                    emitReceipt(message, AckStage.DESTINATION_STORED, nowMillis)
                InboundDisposition.RELAY ->
                    emitReceipt(message, AckStage.RELAY_STORED, nowMillis)
                else -> Unit
            }
        }
        // A server-targeted message reports GATEWAY_STORED when this node hands it to the gateway,
        // and RELAY_STORED for every other disposition.
        if (message.allowsReceiptGeneration && message.target is MessageTarget.Server) {
            val stage = if (disposition == InboundDisposition.GATEWAY) {
                AckStage.GATEWAY_STORED
            } else {
                AckStage.RELAY_STORED
            }
            emitReceipt(message, stage, nowMillis)
        }

        when (disposition) {
            InboundDisposition.LOCAL_DESTINATION -> Unit
            InboundDisposition.BROADCAST,
            InboundDisposition.RELAY,
            -> offerBundle(stored, excludePeerId = peerId)
            InboundDisposition.GATEWAY -> launchGatewayPush(stored)
        }
    }

    // An announcement counts as direct only when it arrived at hop 1 and names the peer it came
    // from. For example, from link peer p1, an announcement of p1 at hop 1 is DIRECT_ACTIVE with
    // no via node. An announcement of p2 at hop 3 is REPORTED_VIA_MESH via p1, with hop count 3.
    private suspend fun observeAnnouncement(
        peerId: String,
        linkHopCount: Int,
        announcement: MessagePayload.NodeAnnouncement,
    ) {
        val direct = linkHopCount == 1 && announcement.nodeId.value == peerId
        persistence.upsertNode(
            NodeObservation(
                incidentNamespace = sessionKey.incidentNamespace,
                nodeId = announcement.nodeId.value,
                displayName = announcement.displayName,
                evidence = if (direct) NodeEvidence.DIRECT_ACTIVE else NodeEvidence.REPORTED_VIA_MESH,
                lastDirectSeenMillis = if (direct) announcement.observedAtMillis else null,
                lastReportedMillis = announcement.observedAtMillis,
                reportExpiresMillis = announcement.reportExpiresAtMillis,
                viaNodeId = if (direct) null else peerId,
                hopCount = linkHopCount,
                signalDbm = null,
                capabilitiesJson = announcement.capabilitiesJson,
                directLinked = direct,
            ),
        )
    }

    // A store-ack is used only for a canonical bundle ID that this node holds in its own incident
    // and has recently offered to this peer. A DIRECT bundle advances to DESTINATION_STORED only
    // when acked by its target and stored at hop 0; other modes advance to RELAY_STORED. The
    // transfer is marked sent before the state advances.
    private suspend fun handleStoreAck(peerId: String, encodedBundleId: String) {
        val messageId = try {
            val parsed = UUID.fromString(encodedBundleId)
            // require throws IllegalArgumentException just as a parse failure does, so a
            // non-canonical ID lands in the same catch.
            require(parsed.toString().equals(encodedBundleId, ignoreCase = true)) { "Non-canonical UUID" }
            parsed
        } catch (_: IllegalArgumentException) {
            rejectFrame("STORE_ACK contains an invalid bundle ID")
            return
        }
        val now = clock()
        val bundle = persistence.bundle(messageId) ?: return
        if (bundle.incidentNamespace != sessionKey.incidentNamespace) return
        // Only trust acks for bundles offered to this peer within the last 30 minutes.
        val hasRecentOffer = persistence.hasRecentTransferOffer(
            bundleId = messageId,
            peerId = peerId,
            sinceMillis = subtractFloorZero(now, STORE_ACK_EVIDENCE_WINDOW_MILLIS),
        )
        if (!hasRecentOffer) {
            rejectFrame("STORE_ACK has no recent transfer-offer evidence for this peer")
            return
        }
        val proposed = when (bundle.mode) {
            ChatMode.DIRECT -> {
                // A DIRECT bundle acked by some other peer, or a copy not stored at hop 0, is left
                // unchanged.
                if (bundle.targetValue != peerId || bundle.hopCount != 0) return
                BundleState.DESTINATION_STORED
            }
            ChatMode.PASSIVE, ChatMode.SERVER -> BundleState.RELAY_STORED
        }
        persistence.markSent(messageId, peerId, now)
        advanceBundleState(bundle, proposed, now)
    }

    private suspend fun sendStoreAck(peerId: String, bundleId: UUID) {
        sendEnvelope(
            peerId,
            LinkEnvelope.StoreAck(bundleId.toString()),
            countBundle = false,
        )
    }

    // Advances this node's copy of an inbound message to DELIVERED or READ and sends the matching
    // receipt. It answers false unless the bundle exists, decodes with the session key, targets
    // this node and allows receipts. The stage must also be allowed for the message mode and be
    // DELIVERED or READ.
    private suspend fun handleMarkLocalStage(messageId: UUID, stage: AckStage): Boolean {
        val bundle = persistence.bundle(messageId) ?: return false
        val message = runCatching {
            codec.decode(bundle.encryptedFrame, sessionKey)
        }.getOrElse {
            return false
        }
        val target = message.target as? MessageTarget.Node ?: return false
        if (target.nodeId != config.localNodeId || !message.allowsReceiptGeneration) return false
        if (!stage.isAllowedFor(message.routePolicy.mode)) return false
        if (stage != AckStage.DELIVERED && stage != AckStage.READ) return false
        val now = clock()
        // advanceBundleState ignores a step backwards, for example DELIVERED after READ, but the
        // receipt is still emitted.
        val proposed = if (stage == AckStage.READ) BundleState.READ else BundleState.DELIVERED
        advanceBundleState(bundle, proposed, now)
        emitReceipt(message, stage, now)
        return true
    }

    // Accepts a receipt only when several checks pass. Its reporter must be the authenticated
    // sender, the original bundle must be held and decode, MeshRouting must match the receipt
    // against the original and its frame hash, and persistence must record it. Terminal evidence
    // retires relay copies; copies this node sent, or that are addressed to it, are kept and
    // advanced instead.
    private suspend fun applyReceipt(
        receipt: DeliveryReceipt,
        authenticatedReporterId: NodeId,
        nowMillis: Long,
    ): Boolean {
        // The reporter named inside the receipt must be the node that authenticated the carrying
        // message.
        if (receipt.reporterId != authenticatedReporterId) return false
        val original = persistence.bundle(receipt.originalMessageId) ?: return false
        val originalMessage = runCatching {
            codec.decode(original.encryptedFrame, sessionKey)
        }.getOrElse {
            return false
        }
        if (
            !MeshRouting.receiptMatchesOriginal(
                original = originalMessage,
                receipt = receipt,
                nowMillis = nowMillis,
                maxClockSkewMillis = config.maxFutureClockSkewMillis,
                expectedPayloadHash = original.frameHash.lowerHex(),
            )
        ) {
            return false
        }
        val recordResult = persistence.recordReceipt(
            incidentNamespace = sessionKey.incidentNamespace,
            receipt = receipt,
            nowMillis = nowMillis,
        )
        if (!recordResult.accepted) return false
        // Chat-origin copies are those sent from this node or addressed to it.
        val preserveAsChatOrigin = original.localOrigin ||
            (originalMessage.target as? MessageTarget.Node)?.nodeId == config.localNodeId
        if (receipt.isTerminalEvidence && !preserveAsChatOrigin) {
            persistence.retireBundleForTerminalReceipt(
                bundleId = original.id,
                expectedPayloadHash = original.frameHash,
                receipt = receipt,
                nowMillis = nowMillis,
            )
            return true
        }
        // Other receipts only move the original forward; a stage below the current one is ignored.
        advanceBundleState(original, receipt.toBundleState(), nowMillis)
        return true
    }

    // Issues a receipt for message at stage. The issuer sequence defaults to the stage's progress
    // rank for the mode, so later stages get higher numbers. A receipt for another node's message
    // travels as a new HIGH-priority message on the return route; a receipt for this node's own
    // message is recorded and applied locally.
    private suspend fun emitReceipt(
        message: MeshMessage,
        stage: AckStage,
        nowMillis: Long,
        issuerId: NodeId = config.localNodeId,
        issuerSequence: Long = stage.progressRank(message.routePolicy.mode).toLong(),
        objective: ReceiptObjective = receiptObjectiveFor(message),
    ) {
        // Passive messages and stages not allowed for the mode produce no receipt.
        if (!message.allowsReceiptGeneration || !stage.isAllowedFor(message.routePolicy.mode)) return
        // The receipt quotes the SHA-256 of the stored frame, so no receipt is made for a message
        // that is not held.
        val frameHash = persistence.bundle(message.id)?.frameHash ?: return
        // Timestamp and issuer sequence are raised to at least 1; a rank of 0, for example,
        // becomes sequence 1.
        val receipt = DeliveryReceipt(
            originalMessageId = message.id,
            originalMode = message.routePolicy.mode,
            stage = stage,
            reporterId = config.localNodeId,
            reporterName = config.displayName,
            timestampMillis = nowMillis.coerceAtLeast(1),
            payloadHash = frameHash.lowerHex(),
            objective = objective,
            issuerId = issuerId,
            issuerSequence = issuerSequence.coerceAtLeast(1),
        )
        if (message.senderId != config.localNodeId) {
            val receiptReturn = MeshRouting.receiptReturnRoute(message)
            // A name-based UUID over the deduplication key, so the same receipt always maps to the
            // same message ID.
            val receiptId = UUID.nameUUIDFromBytes(
                "AlvoRaReceipt/v1|${receipt.deduplicationKey}".encodeToByteArray(),
            )
            val receiptMessage = MeshMessage(
                id = receiptId,
                incidentNamespace = sessionKey.incidentNamespace,
                senderId = config.localNodeId,
                senderName = config.displayName,
                target = receiptReturn.target,
                routePolicy = receiptReturn.policy,
                createdAtMillis = nowMillis.coerceAtLeast(1),
                ttlSeconds = config.receiptTtlSeconds,
                priority = MessagePriority.HIGH,
                payload = MessagePayload.Receipt(receipt),
            )
            // Stored without the immediate offer. The bundle is then reloaded and offered, and the
            // receipt is recorded only once it has been stored.
            if (storeLocalMessage(receiptMessage, nowMillis, offerImmediately = false) !is MeshSubmitResult.Stored) return
            persistence.bundle(receiptId)?.let { offerBundle(it) }
            persistence.recordReceipt(sessionKey.incidentNamespace, receipt, nowMillis)
            return
        }
        // For this node's own message, the receipt is recorded and, if accepted, moves this node's
        // bundle forward.
        val record = persistence.recordReceipt(sessionKey.incidentNamespace, receipt, nowMillis)
        if (!record.accepted) return
        val bundle = persistence.bundle(message.id) ?: return
        advanceBundleState(bundle, receipt.toBundleState(), nowMillis)
    }

    // A node target aims at DESTINATION_READ. A server message aims at RESOLVED when it is
    // EMERGENCY and at OPERATOR_ACKNOWLEDGED otherwise. Everything else aims at DESTINATION_READ.
    private fun receiptObjectiveFor(original: MeshMessage): ReceiptObjective = when {
        original.target is MessageTarget.Node -> ReceiptObjective.DESTINATION_READ
        original.routePolicy.mode == ChatMode.SERVER &&
            original.priority == MessagePriority.EMERGENCY -> ReceiptObjective.RESOLVED
        original.routePolicy.mode == ChatMode.SERVER ->
            ReceiptObjective.OPERATOR_ACKNOWLEDGED
        else -> ReceiptObjective.DESTINATION_READ
    }

    // Builds and stores a passive broadcast announcement of this node. Its ID depends on the time
    // window, the capabilities and the gateway revision. Repeats inside one window with unchanged
    // inputs are therefore stored as duplicates and not offered again.
    private suspend fun createNodeAnnouncement(
        nowMillis: Long,
        serverRevision: Long = gatewayAnnouncementRevision,
    ) {
        val created = nowMillis.coerceAtLeast(1)
        // For example, with a 60 000 ms interval, a creation time of 125 000 gives window 2, as
        // does 179 999.
        val windowIndex = created / config.announcementIntervalMillis
        val freshCapabilities = capabilitiesProvider()
        val payload = MessagePayload.NodeAnnouncement(
            nodeId = config.localNodeId,
            displayName = config.displayName,
            capabilitiesJson = freshCapabilities,
            observedAtMillis = created,
            reportExpiresAtMillis = created + config.announcementLifetimeMillis,
            hopCount = 0,
        )
        // The TTL rounds the announcement lifetime up to whole seconds and caps it at
        // MeshMessage.MAX_TTL_SECONDS; for example, 90 500 ms gives 91 seconds.
        val message = MeshMessage(
            announcementMessageId(
                sessionKey.incidentNamespace,
                config.localNodeId,
                windowIndex,
                freshCapabilities,
                serverRevision,
            ),
            incidentNamespace = sessionKey.incidentNamespace,
            senderId = config.localNodeId,
            senderName = config.displayName,
            target = MessageTarget.Broadcast,
            routePolicy = RoutePolicy.passive(),
            createdAtMillis = created,
            ttlSeconds = ((config.announcementLifetimeMillis + 999L) / 1000L).coerceAtMost(MeshMessage.MAX_TTL_SECONDS.toLong()).toInt(),
            priority = MessagePriority.NORMAL,
            payload = payload,
        )
        // Set before storing, so even a duplicate ID counts as the latest announcement for new
        // links.
        latestAnnouncementId = message.id
        storeLocalMessage(message, created, offerImmediately = true)
        // Set even when storing was rejected, so the next attempt waits a full interval.
        lastAnnouncementMillis = created
    }

    // Sends the current inventory IDs, capped at inventoryLimit, to one peer. A peer that runs
    // handleInventory on the list answers with the bundles this list lacks.
    private suspend fun sendInventory(peerId: String, nowMillis: Long) {
        val digest = persistence.inventoryIds(
            sessionKey.incidentNamespace,
            nowMillis,
            config.inventoryLimit,
        )
        sendEnvelope(peerId, LinkEnvelope.Inventory(digest), countBundle = false)
    }

    // Sends the inventory to every linked peer, then schedules gateway work, which returns early
    // while the gateway is unavailable.
    private suspend fun syncEveryContact() {
        val now = clock()
        mutableState.value.linkedPeerIds.forEach { sendInventory(it, now) }
        lastSyncMillis = now
        scheduleGatewayWork(now)
    }

    // Nothing happens without a runtime. When the gateway went away, open gateway calls and jobs
    // are cancelled and all gateway bookkeeping is reset. When it came back, cooldowns are cleared
    // and polling is made due. Either way the revision is bumped, so a fresh announcement ID is
    // made even within the same time window.
    private suspend fun handleGatewayAvailabilityChanged() {
        val activeRuntime = runtime ?: return
        val now = clock()
        if (!gatewayAvailable()) {
            gateway?.cancelInFlight()
            // cancelAndJoin waits for each child to finish before the in-flight flags are cleared;
            // the children are copied into a list first.
            activeRuntime.gatewayJob.children.toList().forEach { job -> job.cancelAndJoin() }
            gatewayPushInFlight.clear()
            gatewayLastAttemptMillis.clear()
            gatewayPollInFlight = false
            gatewayEvidencePollInFlight = false
            gatewayCommandAckBatch = null
        } else {
            gatewayLastAttemptMillis.clear()
            lastGatewayPollMillis = 0L
        }
        // The revision wraps back to 1 instead of overflowing.
        gatewayAnnouncementRevision = if (gatewayAnnouncementRevision == Long.MAX_VALUE) 1 else gatewayAnnouncementRevision + 1
        createNodeAnnouncement(now, gatewayAnnouncementRevision)
        if (gatewayAvailable()) {
            scheduleGatewayWork(now)
        }
    }

    // Requires both the config switch and the callback's current availability.
    private fun gatewayAvailable(): Boolean = config.gatewayEnabled && gateway?.isAvailable == true

    // Sends the bundle to every peer the topology selection returns, minus excludePeerId.
    private suspend fun offerBundle(bundle: StoredBundle, excludePeerId: String? = null) {
        val now = clock()
        val routing = routingContext(now, excludePeerId)
        TopologyRouteSelection.selectPeers(bundle, routing).peerIds.forEach { peerId ->
            sendBundle(peerId, bundle, routing)
        }
    }

    // Built fresh for each use from the current linked peers and the node table, so routing
    // reflects the latest links and reports.
    private suspend fun routingContext(
        nowMillis: Long,
        excludePeerId: String? = null
    ): TopologyRoutingContext {
        return TopologyRoutingContext(
            linkedPeerIds = mutableState.value.linkedPeerIds - setOfNotNull(excludePeerId),
            nodeObservations = persistence.nodes(sessionKey.incidentNamespace, nowMillis),
            localGatewayAvailable = gatewayAvailable(),
            nowMillis = nowMillis
        )
    }

    // Each check can stop the send: MeshRouting.shouldOffer, the topology selection for this peer,
    // and an offer to the same peer within 15 seconds. A transfer offer is recorded only when the
    // transport queued the envelope, so a rejected send can be tried again at once.
    private suspend fun sendBundle(
        peerId: String,
        bundle: StoredBundle,
        routing: TopologyRoutingContext? = null
    ) {
        if (!MeshRouting.shouldOffer(bundle, peerId)) return
        val offerNow = clock()
        val activeRouting = routing ?: routingContext(offerNow)
        if (peerId !in TopologyRouteSelection.selectPeers(bundle, activeRouting).peerIds) return
        // Skip peers that were already offered this bundle within the last 15 seconds.
        if (persistence.hasRecentTransferOffer(
                bundleId = bundle.id,
                peerId = peerId,
                sinceMillis = subtractFloorZero(offerNow, TRANSFER_OFFER_RETRY_COOLDOWN_MILLIS)
            )
        ) return
        // The wire carries the stored hop count plus one, so a local bundle stored at 0 arrives as
        // hop 1 at the first peer.
        val envelope = LinkEnvelope.Bundle(
            bundleId = bundle.id.toString(),
            hopCount = bundle.hopCount + 1,
            rawFrame = bundle.encryptedFrame
        )
        val result = sendEnvelope(peerId, envelope, countBundle = true)
        if (result is TransportEnqueueResult.Queued) {
            persistence.recordTransferOffer(
                bundleId = bundle.id,
                peerId = peerId,
                nowMillis = offerNow
            )
        }
    }

    // Returns null without a runtime. Only bundle envelopes count toward sentBundles; inventories
    // and store-acks do not. A rejected send only records lastError.
    private suspend fun sendEnvelope(peerId: String, envelope: LinkEnvelope, countBundle: Boolean): TransportEnqueueResult? {
        val active = runtime?.transport ?: return null
        val result = active.send(peerId, LinkEnvelopeCodec.encode(envelope))
        when (result) {
            is TransportEnqueueResult.Queued -> {
                if (countBundle) updateState(sentBundles = mutableState.value.sentBundles + 1)
            }
            is TransportEnqueueResult.Rejected -> {
                updateState(lastError = "Send to $peerId rejected: ${result.reason}")
            }
        }
        return result
    }

    // Each duty runs on its own interval. For example, with a sync interval of 30 000 and the last
    // sync at 100 000, a tick at 125 000 skips sync and a tick at 130 000 runs it. Gateway polling
    // is skipped while the gateway is unavailable.
    private suspend fun handleTick(nowMillis: Long) {
        if (elapsed(nowMillis, lastSyncMillis, config.syncIntervalMillis)) syncEveryContact()
        if (elapsed(nowMillis, lastAnnouncementMillis, config.announcementIntervalMillis)) {
            createNodeAnnouncement(nowMillis)
        }
        if (elapsed(nowMillis, lastMaintenanceMillis, config.maintenanceIntervalMillis)) {
            persistence.maintenance(nowMillis)
            lastMaintenanceMillis = nowMillis
            refreshQueueCount(nowMillis)
        }
        if (gatewayAvailable() && elapsed(nowMillis, lastGatewayPollMillis, config.gatewayPollIntervalMillis)) {
            scheduleGatewayWork(nowMillis)
        }
    }

    // Pushes each unexpired, non-final gateway bundle that passes gatewayOutboundFilter, then
    // starts both polls. lastGatewayPollMillis moves even when the polls were already running.
    private suspend fun scheduleGatewayWork(nowMillis: Long) {
        if (!gatewayAvailable() || runtime == null) return
        persistence.gatewayOutboundBundles(
            incidentNamespace = sessionKey.incidentNamespace,
            nowMillis = nowMillis,
            limit = config.maxBundlesPerContact,
        )
            .asSequence()
            .filter { it.expiresAtMillis >= nowMillis }
            .filter { it.state !in FINAL_GATEWAY_STATES }
            .filter(gatewayOutboundFilter())
            .forEach { launchGatewayPush(it) }
        launchGatewayPoll()
        launchGatewayEvidencePoll()
        lastGatewayPollMillis = nowMillis
    }

    // Starts one push coroutine per bundle. It skips the push without a callback or runtime, while
    // the gateway is unavailable, for bundles not bound for the server or already final, within 15
    // seconds of the last attempt, and while a push is in flight. For example, a last attempt at
    // 100 000 blocks pushes until 115 000.
    private fun launchGatewayPush(bundle: StoredBundle) {
        val callback = gateway ?: return
        val active = runtime ?: return
        if (!gatewayAvailable() || !isGatewayOutbound(bundle) || bundle.state in FINAL_GATEWAY_STATES) return
        val now = clock()
        val lastAttemptAt = gatewayLastAttemptMillis[bundle.id]
        // Skip bundles that were already tried within the last 15 seconds.
        if (lastAttemptAt != null && !elapsed(now, lastAttemptAt, GATEWAY_RETRY_COOLDOWN_MILLIS)) return
        if (!gatewayPushInFlight.add(bundle.id)) return
        rememberGatewayAttempt(bundle.id, now)
        // The job joins the runtime's gatewayJob, so stopping or losing the gateway cancels it.
        // Errors other than cancellation become Retryable, and the result returns through the
        // channel tagged with the launching generation.
        scope.launch(active.gatewayJob + CoroutineName("AlvoRaGatewayPush")) {
            val result = try {
                // Decoded inside the job, so a frame that does not decode becomes a Retryable
                // result rather than a loop failure.
                val original = codec.decode(
                    frame = bundle.encryptedFrame,
                    key = sessionKey,
                )
                callback.push(
                    GatewayOutboundFrame(
                        messageId = bundle.id,
                        senderNodeId = original.senderId,
                        senderName = original.senderName,
                        originalText = (original.payload as? MessagePayload.Text)?.value,
                        priority = original.priority,
                        createdAtMillis = original.createdAtMillis,
                        incidentNamespace = bundle.incidentNamespace,
                        encryptedFrame = bundle.encryptedFrame,
                    ),
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                GatewayPushResult.Retryable(error.safeMessage())
            }
            eventChannel.send(
                EngineEvent.GatewayPushCompleted(active.generation, bundle.id, result),
            )
        }
    }

    internal fun isGatewayOutbound(bundle: StoredBundle): Boolean =
        bundle.mode == ChatMode.SERVER && bundle.targetType == TargetType.SERVER

    // The cursors are read at launch and handed to pollGateway, so later cursor changes do not
    // affect a running poll.
    private fun launchGatewayPoll() {
        val callback = gateway ?: return
        val active = runtime ?: return
        if (!gatewayAvailable() || gatewayPollInFlight || gatewayCommandAckBatch != null) return
        gatewayPollInFlight = true
        val cursor = gatewayCursor
        val commandCursor = gatewayCommandCursor
        scope.launch(active.gatewayJob + CoroutineName("AlvoRaGatewayPoll")) {
            // A thrown poll error becomes a failed result. The completion event is sent on both
            // success and failure.
            pollGateway(callback, cursor, commandCursor, active)
        }
    }

    // Runs only when supportsTrustedEvidence is true. Its cursors live in persistence, not in
    // fields, and fall back to "0" when none is stored.
    private fun launchGatewayEvidencePoll() {
        val currentGateway = gateway ?: return
        val currentRuntime = runtime ?: return
        if (!gatewayAvailable() || !currentGateway.supportsTrustedEvidence() || gatewayEvidencePollInFlight) return
        gatewayEvidencePollInFlight = true
        scope.launch(currentRuntime.gatewayJob + CoroutineName("AlvoRaGatewayEvidencePoll")) {
            val result =
                try {
                    val receiptCursor =
                        persistence.runtimeCursor(sessionKey.incidentNamespace, SERVER_RECEIPT_CURSOR_KEY) ?: "0"
                    val tombstoneCursor =
                        persistence.runtimeCursor(sessionKey.incidentNamespace, SERVER_TOMBSTONE_CURSOR_KEY) ?: "0"
                    Result.success(currentGateway.pollEvidence(receiptCursor, tombstoneCursor))
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (throwable: Throwable) {
                    Result.failure(throwable)
                }
            eventChannel.send(EngineEvent.GatewayEvidencePollCompleted(currentRuntime.generation, result))
        }
    }

    // Clears the in-flight mark first so the bundle can be pushed again later. Accepted raises the
    // bundle to GATEWAY_ACCEPTED and emits GATEWAY_STORED; a delivered push also reaches
    // GATEWAY_DELIVERED and emits a SERVER_COMMITTED receipt issued in the command server's name.
    // Retryable keeps the cooldown entry, so the next push waits 15 seconds; Rejected sets FAILED.
    private suspend fun handleGatewayPushResult(
        bundleId: UUID,
        result: GatewayPushResult,
    ) {
        gatewayPushInFlight.remove(bundleId)
        val record = persistence.bundle(bundleId)
        // A bundle that is gone from persistence needs no cooldown entry.
        if (record == null) {
            gatewayLastAttemptMillis.remove(bundleId)
            return
        }
        val message =
            try {
                codec.decode(record.encryptedFrame, sessionKey)
            } catch (failure: Throwable) {
                rejectFrame("Stored gateway bundle cannot be decoded: ${failure.safeMessage()}")
                return
            }
        val now = clock()
        when (result) {
            is GatewayPushResult.Accepted -> {
                advanceBundleState(record, BundleState.GATEWAY_ACCEPTED, now)
                emitReceipt(message, AckStage.GATEWAY_STORED, now)
                if (result.delivered) {
                    // Reloaded because record still holds the state from before the first advance.
                    persistence.bundle(bundleId)?.let { accepted ->
                        advanceBundleState(accepted, BundleState.GATEWAY_DELIVERED, now)
                    }
                    emitReceipt(
                        message,
                        AckStage.SERVER_COMMITTED,
                        now,
                        NodeId(COMMAND_SERVER_NODE_ID),
                        AckStage.SERVER_COMMITTED.progressRank(ChatMode.SERVER).toLong(),
                    )
                    gatewayLastAttemptMillis.remove(bundleId)
                }
            }
            is GatewayPushResult.Retryable -> {
                updateState(lastError = "Gateway will retry: ${result.detail}")
            }
            is GatewayPushResult.Rejected -> {
                // Written directly rather than through advanceBundleState; FAILED already has the
                // highest rank there.
                persistence.updateBundleState(bundleId, BundleState.FAILED, now)
                gatewayLastAttemptMillis.remove(bundleId)
                updateState(lastError = "Gateway rejected $bundleId: ${result.detail}")
            }
        }
    }

    // For example, with 4 096 entries present, remembering a new bundle makes 4 097, so the oldest
    // inserted or refreshed entry is evicted.
    private fun rememberGatewayAttempt(
        bundleId: UUID,
        nowMillis: Long,
    ) {
        // Re-insert so the entry moves to the end, then evict the oldest entries beyond the limit.
        gatewayLastAttemptMillis.remove(bundleId)
        gatewayLastAttemptMillis[bundleId] = nowMillis
        while (gatewayLastAttemptMillis.size > MAX_GATEWAY_ATTEMPT_ENTRIES) {
            gatewayLastAttemptMillis.remove(gatewayLastAttemptMillis.keys.first())
        }
    }

    // Applies a gateway poll page. Frames are processed in sequence order as if from the command
    // server peer at hop 1, without link acks, and commands follow in their own order. Each cursor
    // moves only when no item of its list ended in a retryable rejection; the command cursor also
    // waits for its acknowledgements to succeed.
    private suspend fun handleGatewayPollResult(result: Result<GatewayPollResult>) {
        gatewayPollInFlight = false
        result.exceptionOrNull()?.let { failure ->
            updateState(
                lastError = "Gateway poll failed: ${safeMessage(failure)}"
            )
            return
        }
        val page = result.getOrThrow()
        var retryableFailure = false
        page.frames.sortedWith(InboundFrameSequenceComparator()).forEach { frame ->
            val raw = frame.frameCopy()
            if (processInboundBundle(
                    COMMAND_SERVER_PEER_ID,
                    advertisedBundleId = null,
                    observedHopCount = 1,
                    rawFrame = raw,
                    acknowledgeLink = false
                ) == InboundOutcome.RETRYABLE_REJECT
            ) {
                retryableFailure = true
            }
        }
        // The frame cursor only moves once every frame of the page was applied or finally rejected.
        if (!retryableFailure) {
            gatewayCursor = page.cursor
        }
        var commandRetryableFailure = false
        val appliedCommands = mutableListOf<Pair<GatewayCommand, GatewayCommandAckStatus>>()
        page.commands.sortedWith(GatewayCommandSequenceComparator()).forEach { command ->
            when (processGatewayCommand(command)) {
                InboundOutcome.COMMITTED,
                InboundOutcome.DUPLICATE -> {
                    // A command addressed to this node is acknowledged as stored at the target;
                    // any other applied command is acknowledged as received by the gateway.
                    appliedCommands += command to if (command.targetWireNodeId == config.localNodeId) {
                        GatewayCommandAckStatus.TARGET_STORED
                    } else {
                        GatewayCommandAckStatus.GATEWAY_RECEIVED
                    }
                }
                // Permanently rejected commands are still acknowledged, with FAILED.
                InboundOutcome.PERMANENT_REJECT ->
                    appliedCommands += command to GatewayCommandAckStatus.FAILED
                InboundOutcome.RETRYABLE_REJECT -> commandRetryableFailure = true
            }
        }
        // With nothing to acknowledge, the command cursor can move at once unless a retryable
        // failure must be retried.
        if (appliedCommands.isEmpty()) {
            if (!commandRetryableFailure) {
                gatewayCommandCursor = page.commandCursor
            }
            return
        }
        // Without a runtime, no acks are sent and the cursor stays where it is.
        val currentRuntime = runtime ?: return
        // The batch starts as failed when a command was retryable, so finishing the acks will not
        // move the cursor past that command.
        gatewayCommandAckBatch = GatewayCommandAckBatch(
            page.commandCursor,
            appliedCommands.mapTo(LinkedHashSet()) { it.first.commandId },
            commandRetryableFailure
        )
        // Acks run concurrently in the runtime's gatewayJob, and handleGatewayCommandAckResult
        // counts them down.
        appliedCommands.forEach { (command, status) ->
            scope.launch(
                currentRuntime.gatewayJob + CoroutineName("AlvoRaGatewayCommandAck")
            ) {
                acknowledgeGatewayCommand(command, status, currentRuntime)
            }
        }
    }

    // Applies signed receipts, commits their cursor, then applies tombstones and commits their
    // cursor. all stops at the first evidence that does not apply, and any failure returns before
    // the matching cursor is committed, so the next poll starts from the old cursor.
    private suspend fun handleGatewayEvidencePollResult(result: Result<GatewayEvidencePollResult>) {
        gatewayEvidencePollInFlight = false
        result.exceptionOrNull()?.let { failure ->
            updateState(lastError = "Signed server evidence poll failed: ${safeMessage(failure)}")
            return
        }
        val page = result.getOrThrow()
        val now = clock()
        val receiptsApplied = page.receipts.all { evidence ->
            applyTrustedGatewayEvidence(evidence.incidentId, evidence.receipt, now)
        }
        if (!receiptsApplied) {
            updateState(lastError = "Signed receipt page was not durably applied; it will retry")
            return
        }
        // Because receipts are committed before tombstones, a tombstone failure does not replay
        // the receipts.
        if (!persistence.advanceRuntimeCursor(
                sessionKey.incidentNamespace,
                SERVER_RECEIPT_CURSOR_KEY,
                page.receiptCursor,
                now
            )
        ) {
            updateState(lastError = "Signed receipt cursor could not be committed")
            return
        }
        val tombstonesApplied = page.tombstones.all { evidence ->
            applyTrustedGatewayEvidence(evidence.incidentId, evidence.receipt, now)
        }
        if (!tombstonesApplied) {
            updateState(lastError = "Signed tombstone page was not durably applied; it will retry")
            return
        }
        if (!persistence.advanceRuntimeCursor(
                sessionKey.incidentNamespace,
                SERVER_TOMBSTONE_CURSOR_KEY,
                page.tombstoneCursor,
                now
            )
        ) {
            updateState(lastError = "Signed tombstone cursor could not be committed")
            return
        }
    }

    // Checks a signed server receipt: it must report about this node, be issued by the command
    // server in server mode, and be evidence-bound. With no local original it is only recorded.
    // With an original, it must match that original and its frame hash and pass applyReceipt.
    // Unless this node sent the original, the receipt is then relayed as a new message along the
    // original's return route, or as a passive broadcast.
    private suspend fun applyTrustedGatewayEvidence(
        incidentId: String,
        receipt: DeliveryReceipt,
        nowMillis: Long
    ): Boolean {
        // Evidence for any other incident is not checked and counts as accepted.
        if (incidentId != serverIncidentId(sessionKey.incidentNamespace)) return true
        if (receipt.reporterId != config.localNodeId ||
            receipt.issuerId != NodeId(COMMAND_SERVER_NODE_ID) ||
            receipt.originalMode != ChatMode.SERVER ||
            !receipt.isEvidenceBound) {
            return false
        }
        val originalBundle = persistence.bundle(receipt.originalMessageId)
        // A stored original that fails to decode rejects the evidence, unlike a missing one.
        val original = originalBundle
            ?.let { bundle -> runCatching { codec.decode(bundle.encryptedFrame, sessionKey) }.getOrElse { return false } }
        if (original == null) {
            // Without an original, recording is the only effect, and a refused record fails the
            // evidence.
            if (!persistence.recordReceipt(sessionKey.incidentNamespace, receipt, nowMillis).accepted) return false
        } else {
            if (original.incidentNamespace != sessionKey.incidentNamespace ||
                original.target !is MessageTarget.Server ||
                !MeshRouting.receiptMatchesOriginal(
                    original,
                    receipt,
                    nowMillis,
                    config.maxFutureClockSkewMillis,
                    requireNotNull(originalBundle).frameHash.lowerHex()
                ) ||
                !applyReceipt(receipt, config.localNodeId, nowMillis)) {
                return false
            }
            // The original sender itself needs no relayed copy.
            if (original.senderId == config.localNodeId) return true
        }
        // Without an original there is no return route, so the receipt is broadcast passively.
        val returnRoute = original?.let(MeshRouting::receiptReturnRoute)
        val returnTarget = returnRoute?.target ?: MessageTarget.Broadcast
        val returnPolicy = returnRoute?.policy ?: RoutePolicy.passive()
        val receiptMessage = MeshMessage(
            id = UUID.nameUUIDFromBytes(
                "AlvoRaReceipt/v1|${receipt.deduplicationKey}".toByteArray(StandardCharsets.UTF_8)
            ),
            incidentNamespace = sessionKey.incidentNamespace,
            senderId = config.localNodeId,
            senderName = config.displayName,
            target = returnTarget,
            routePolicy = returnPolicy,
            createdAtMillis = nowMillis.coerceAtLeast(1L),
            ttlSeconds = config.receiptTtlSeconds,
            priority = MessagePriority.HIGH,
            payload = MessagePayload.Receipt(receipt)
        )
        // A receipt relayed before (each encoding draws a fresh nonce) counts as applied.
        if (persistence.bundle(receiptMessage.id) != null) return true
        // Storing failed, so the evidence counts as not applied and its page is retried.
        if (storeLocalMessage(receiptMessage, nowMillis, offerImmediately = false) !is MeshSubmitResult.Stored) return false
        persistence.bundle(receiptMessage.id)?.let { offerBundle(it) }
        return true
    }

    // A name-based UUID, so the same incident namespace always yields the same server incident ID.
    private fun serverIncidentId(incidentNamespace: String): String =
        UUID.nameUUIDFromBytes(
            "AlvoRa-Incident-v2|$incidentNamespace".toByteArray(StandardCharsets.UTF_8)
        ).toString()

    // Turns a structured command into a server-mode text message from the command server and feeds
    // it through processInboundBundle like a gateway frame. A missing target node makes it a
    // broadcast. The TTL is the command lifetime rounded up: created at 0 and expiring at 90 500
    // gives 91 seconds, while an expiry at or before creation gives 1.
    private suspend fun processGatewayCommand(command: GatewayCommand): InboundOutcome {
        val target = command.targetWireNodeId?.let { id -> MessageTarget.Node(id) }
            ?: MessageTarget.Broadcast
        val lifetimeMillis = command.expiresAtMillis - command.createdAtMillis
        // Command lifetime rounded up to whole seconds, kept between one second and one week.
        val ttlSeconds = ((lifetimeMillis / 1000L) + if (lifetimeMillis % 1000L != 0L) 1L else 0L)
            .coerceIn(1L, MeshMessage.MAX_TTL_SECONDS.toLong())
            .toInt()
        // Any exception while building the message, for example a commandId that UUID.fromString
        // refuses, is a permanent rejection.
        val message = try {
            MeshMessage.text(
                incidentNamespace = sessionKey.incidentNamespace,
                senderId = NodeId(COMMAND_SERVER_NODE_ID),
                senderName = COMMAND_SERVER_NAME,
                target = target,
                routePolicy = RoutePolicy.server(),
                text = command.text,
                priority = command.priority,
                createdAtMillis = command.createdAtMillis,
                ttlSeconds = ttlSeconds,
                id = UUID.fromString(command.commandId)
            )
        } catch (t: Throwable) {
            rejectFrame("Invalid structured command: ${t.safeMessage()}")
            return InboundOutcome.PERMANENT_REJECT
        }
        // A re-fetched command reuses its stored frame, so it is a duplicate rather than a
        // conflict (each encoding draws a fresh nonce).
        val frame = persistence.bundle(message.id)?.encryptedFrame
            ?: runCatching { codec.encode(message, sessionKey) }.getOrElse { t ->
                rejectFrame("Unable to authenticate structured command: ${t.safeMessage()}")
                return InboundOutcome.PERMANENT_REJECT
            }
        // commandId is passed as the advertised ID, so it is compared with the text of the message
        // ID.
        return processInboundBundle(
            peerId = COMMAND_SERVER_PEER_ID,
            advertisedBundleId = command.commandId,
            observedHopCount = 1,
            rawFrame = frame,
            acknowledgeLink = false
        )
    }

    // Counts one ack down; IDs not in the current batch, or already counted, are ignored. Once
    // every ack has reported, the cursor moves if none failed and the batch is cleared, which lets
    // the next poll start.
    private fun handleGatewayCommandAckResult(commandId: String, result: Result<Unit>) {
        val batch = gatewayCommandAckBatch ?: return
        if (!batch.pendingCommandIds.remove(commandId)) return
        if (result.isFailure) batch.failed = true
        if (batch.pendingCommandIds.isNotEmpty()) return
        if (!batch.failed) {
            gatewayCommandCursor = batch.cursor
        } else {
            updateState(lastError = "Control-center command ACK failed; command will be retried")
        }
        gatewayCommandAckBatch = null
    }

    // State only moves forward by rank. Proposing RELAY_STORED (5) for a DELIVERED (20) bundle
    // does nothing, and equal ranks such as DESTINATION_STORED and GATEWAY_ACCEPTED do not replace
    // each other. EXPIRED and FAILED are never left this way.
    private suspend fun advanceBundleState(
        current: StoredBundle,
        proposed: BundleState,
        nowMillis: Long
    ) {
        if (proposed.progressRank() > current.state.progressRank()) {
            persistence.updateBundleState(current.id, proposed, nowMillis)
        }
    }

    // Publishes the queue size that persistence reports for this incident at this time.
    private suspend fun refreshQueueCount(nowMillis: Long) {
        updateState(durableQueueCount = persistence.queueCount(sessionKey.incidentNamespace, nowMillis))
    }

    // Builds the persisted form of a message. frameHash is the SHA-256 of the exact ciphertext,
    // and receipts quote it as their payload hash.
    private fun storedBundle(
        message: MeshMessage,
        encryptedFrame: ByteArray,
        hopCount: Int,
        localOrigin: Boolean,
        state: BundleState,
        nowMillis: Long
    ) = StoredBundle(
        id = message.id,
        incidentNamespace = message.incidentNamespace,
        senderId = message.senderId.value,
        senderName = message.senderName,
        targetType = message.target.type,
        targetValue = message.target.wireValue,
        mode = message.routePolicy.mode,
        maxHops = message.routePolicy.maxHops,
        createdAtMillis = message.createdAtMillis,
        expiresAtMillis = message.expiresAtMillis,
        priority = message.priority,
        payloadType = message.payload.type,
        encryptedFrame = encryptedFrame,
        frameHash = MessageDigest.getInstance("SHA-256").digest(encryptedFrame),
        hopCount = hopCount,
        localOrigin = localOrigin,
        state = state,
        updatedAtMillis = nowMillis
    )

    // Server stages map to READ for terminal evidence and to GATEWAY_DELIVERED otherwise; both
    // gateway acceptance stages map to GATEWAY_ACCEPTED.
    private fun DeliveryReceipt.toBundleState(): BundleState = when (stage) {
        AckStage.RELAY_STORED -> BundleState.RELAY_STORED
        AckStage.DESTINATION_STORED -> BundleState.DESTINATION_STORED
        AckStage.DELIVERED -> BundleState.DELIVERED
        AckStage.READ -> BundleState.READ
        AckStage.GATEWAY_ACCEPTED, AckStage.GATEWAY_STORED -> BundleState.GATEWAY_ACCEPTED
        AckStage.GATEWAY_DELIVERED,
        AckStage.SERVER_COMMITTED,
        AckStage.OPERATOR_OPENED,
        AckStage.OPERATOR_ACKNOWLEDGED,
        AckStage.ACTION_ASSIGNED,
        AckStage.RESOLVED,
        ->
            if (isTerminalEvidence) {
                BundleState.READ
            } else {
                BundleState.GATEWAY_DELIVERED
            }

        AckStage.SERVER_READ -> BundleState.READ
    }

    // Ranks used by advanceBundleState; states that share a rank never replace each other.
    private fun BundleState.progressRank(): Int = when (this) {
        BundleState.QUEUED -> 0
        BundleState.RELAY_STORED -> 5
        BundleState.DESTINATION_STORED, BundleState.GATEWAY_ACCEPTED -> 10
        BundleState.DELIVERED, BundleState.GATEWAY_DELIVERED -> 20
        BundleState.READ -> 30
        BundleState.EXPIRED, BundleState.FAILED -> Int.MAX_VALUE
    }

    // Counts a rejected frame and sets lastError, prefixing retryable failures. It writes state
    // directly and leaves phase and peers unchanged.
    private fun rejectFrame(detail: String, retryable: Boolean = false) {
        val current = mutableState.value
        mutableState.value = current.copy(
            rejectedFrames = current.rejectedFrames + 1,
            lastError = if (retryable) "Retryable receive failure: $detail" else detail,
            updatedAtMillis = clock(),
        )
    }

    private fun safeMessage(failure: Throwable): String = failure.safeMessage()

    // Defaults to the current phase, so only start failures move the engine to ERROR.
    private fun reportFailure(failure: Throwable, phase: MeshEnginePhase = mutableState.value.phase) {
        updateState(phase = phase, lastError = safeMessage(failure))
    }

    // Every omitted field copies the current value, and updatedAtMillis is always restamped.
    private fun updateState(
        phase: MeshEnginePhase = mutableState.value.phase,
        running: Boolean = mutableState.value.running,
        linkedPeerIds: Set<String> = mutableState.value.linkedPeerIds,
        recoveringPeerIds: Set<String> = mutableState.value.recoveringPeerIds,
        transport: MeshTransportSnapshot = mutableState.value.transport,
        durableQueueCount: Int = mutableState.value.durableQueueCount,
        receivedBundles: Long = mutableState.value.receivedBundles,
        sentBundles: Long = mutableState.value.sentBundles,
        rejectedFrames: Long = mutableState.value.rejectedFrames,
        lastError: String? = mutableState.value.lastError,
    ) {
        mutableState.value = MeshEngineState(
            phase = phase,
            running = running,
            linkedPeerIds = linkedPeerIds,
            recoveringPeerIds = recoveringPeerIds,
            transport = transport,
            durableQueueCount = durableQueueCount,
            receivedBundles = receivedBundles,
            sentBundles = sentBundles,
            rejectedFrames = rejectedFrames,
            lastError = lastError,
            updatedAtMillis = clock(),
        )
    }

    // False whenever no runtime exists.
    private fun isCurrent(eventGeneration: Long): Boolean = runtime?.generation == eventGeneration

    // Gives each command its failure answer. Start is rejected with ENGINE_FAILURE, Submit is
    // rejected with the failure text, and MarkLocalStage answers false. A failed Shutdown still
    // releases the shutdown waiters.
    private fun completeFailedCommand(event: EngineEvent, failure: Throwable) {
        when (event) {
            is EngineEvent.Start -> event.reply.complete(
                MeshEngineStartResult.Rejected("ENGINE_FAILURE", safeMessage(failure)),
            )

            is EngineEvent.Stop -> event.reply.complete(Unit)
            is EngineEvent.Submit -> event.reply.complete(MeshSubmitResult.Rejected(safeMessage(failure)))
            is EngineEvent.MarkLocalStage -> event.reply.complete(false)
            is EngineEvent.Sync -> event.reply.complete(Unit)
            is EngineEvent.GatewayAvailabilityChanged -> event.reply.complete(Unit)
            is EngineEvent.Shutdown -> {
                event.reply.complete(Unit)
                shutdownComplete.complete(Unit)
            }
            else -> Unit
        }
    }

    // True when nothing ran yet, the clock went backwards, or the interval has passed.
    private fun elapsed(now: Long, last: Long, interval: Long): Boolean =
        last == 0L || now < last || now - last >= interval

    // For example, 10 000 minus 15 000 gives 0 rather than a negative time.
    private fun subtractFloorZero(value: Long, amount: Long): Long = if (value <= amount) 0L else value - amount

    // Accepts only UUIDs whose text matches the canonical form, ignoring case.
    private fun parseCanonicalUuid(encoded: String): UUID? = try {
        // UUID.fromString accepts short groups such as 1-2-3-4-5, but those print as zero-padded
        // text, so the comparison turns them away.
        UUID.fromString(encoded).takeIf { it.toString().equals(encoded, ignoreCase = true) }
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Completion events carry the generation they were started under so isCurrent can drop results
     * from an earlier runtime.
     */
    // Events carrying a generation belong to one transport run.
    internal sealed interface EngineEvent {
        /**
         * The reply is completed with handleStart's result, or with Shutdown if the event is still
         * queued when the loop ends.
         */
        data class Start(
            val reply: CompletableDeferred<MeshEngineStartResult>
        ) : EngineEvent

        data class Stop(
            val reply: CompletableDeferred<Unit>
        ) : EngineEvent

        /**
         * The loop breaks after this event even if handling it threw.
         */
        data class Shutdown(
            val reply: CompletableDeferred<Unit>
        ) : EngineEvent

        data class Submit(
            val message: MeshMessage,
            val reply: CompletableDeferred<MeshSubmitResult>
        ) : EngineEvent

        data class Sync(
            val reply: CompletableDeferred<Unit>
        ) : EngineEvent

        data class Transport(
            val generation: Long,
            val event: MeshTransportEvent
        ) : EngineEvent

        data class TransportSnapshotChanged(
            val generation: Long,
            val snapshot: MeshTransportSnapshot
        ) : EngineEvent

        /**
         * nowMillis comes from the ticker and serves as the tick's time for every interval check.
         */
        data class Tick(
            val generation: Long,
            val nowMillis: Long
        ) : EngineEvent

        /**
         * token lets the ledger tell this timer apart from a later recovery of the same peer.
         */
        data class PeerRecoveryElapsed(
            val generation: Long,
            val peerId: String,
            val token: Long
        ) : EngineEvent

        data class MarkLocalStage(
            val messageId: UUID,
            val stage: AckStage,
            val reply: CompletableDeferred<Boolean>,
        ) : EngineEvent

        data class GatewayPollCompleted(
            val generation: Long,
            val result: Result<GatewayPollResult>,
        ) : EngineEvent

        data class GatewayEvidencePollCompleted(
            val generation: Long,
            val result: Result<GatewayEvidencePollResult>,
        ) : EngineEvent

        data class GatewayPushCompleted(
            val generation: Long,
            val bundleId: UUID,
            val result: GatewayPushResult,
        ) : EngineEvent

        data class GatewayCommandAckCompleted(
            val generation: Long,
            val commandId: String,
            val result: Result<Unit>,
        ) : EngineEvent

        data class GatewayAvailabilityChanged(
            val reply: CompletableDeferred<Unit>,
        ) : EngineEvent
    }

    // pendingCommandIds shrinks as acks report; failed may already be true when the page had a
    // retryable command.
    private data class GatewayCommandAckBatch(
        val cursor: String,
        val pendingCommandIds: MutableSet<String>,
        var failed: Boolean
    )

    // COMMITTED means newly stored and DUPLICATE means already held; only RETRYABLE_REJECT keeps a
    // gateway cursor from moving.
    private enum class InboundOutcome {
        COMMITTED,
        DUPLICATE,
        PERMANENT_REJECT,
        RETRYABLE_REJECT
    }

    // One transport run; tickerJob is set only after a successful start.
    internal data class Runtime(
        val generation: Long,
        val transport: MeshTransport,
        val eventJob: Job,
        val snapshotJob: Job,
        val gatewayJob: Job,
        var tickerJob: Job? = null
    )

    private companion object {
        const val COMMAND_SERVER_NAME = "AlvoRa Control Center"
        const val COMMAND_SERVER_NODE_ID = "command-server"
        /**
         * Peer ID used for frames and commands taken from the gateway, so they get no link acks
         * and fan-out leaves this ID out.
         */
        const val COMMAND_SERVER_PEER_ID = "@command-server"
        /**
         * Persistence keys for the evidence poll cursors.
         */
        const val SERVER_RECEIPT_CURSOR_KEY = "server.receipts.v2"
        const val SERVER_TOMBSTONE_CURSOR_KEY = "server.tombstones.v2"

        /**
         * 30 minutes in milliseconds: 1 800 000.
         */
        const val STORE_ACK_EVIDENCE_WINDOW_MILLIS = 30L * 60L * 1_000L
        const val TRANSFER_OFFER_RETRY_COOLDOWN_MILLIS = 15_000L

        const val MAX_RECONCILIATION_CANDIDATES = 256
        const val GATEWAY_RETRY_COOLDOWN_MILLIS = 15_000L
        /**
         * Upper bound on the entries in gatewayLastAttemptMillis.
         */
        const val MAX_GATEWAY_ATTEMPT_ENTRIES = 4_096
        /**
         * Used only to shorten peer IDs in coroutine names.
         */
        const val PRIVATE_ID_LOG_LENGTH = 12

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

/**
 * A name-based UUID over namespace, node, window, gateway revision and capabilities, so identical
 * inputs give the same ID and a change in any of them gives a new one.
 */
fun announcementMessageId(
    incidentNamespace: String,
    nodeId: NodeId,
    bucket: Long,
    capabilitiesJson: String = "{}",
    gatewayRevision: Long = 0L
): UUID = UUID.nameUUIDFromBytes(
    ("AlvoRaAnnouncement/v2|$incidentNamespace|${nodeId.value}|" +
        "$bucket|$gatewayRevision|$capabilitiesJson").toByteArray(Charsets.UTF_8)
)

/**
 * Falls back to the class simple name when the message is null or blank; for example, an
 * IllegalStateException without a message yields IllegalStateException.
 */
private fun Throwable.safeMessage(): String = message?.takeIf(String::isNotBlank) ?: javaClass.simpleName
