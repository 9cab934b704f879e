/*
 * Turns the mesh runtime, the persistent bundle store and device probes into the read-only
 * StateFlows that the UI observes, and carries out the UI's actions against them. Each action
 * (send text, SOS, telemetry, mesh start or stop, destination choice, read receipts) calls the
 * runtime or settings and then calls refreshAll. refreshAll holds refreshMutex while it reads the
 * namespace, engine state, store and capability probe, then rewrites every snapshot flow.
 * Background coroutines in one supervisor scope react to runtime, store and timer changes until
 * close cancels them. Per-mode error text in modeErrors overrides chat subtitles until a
 * successful send or selection clears it.
 */
package org.alvora.app.runtime

import android.content.Context
import android.text.format.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.alvora.app.R
import org.alvora.app.core.gateway.TelemetryPayload
import org.alvora.app.core.mesh.MeshEnginePhase
import org.alvora.app.core.mesh.MeshEngineState
import org.alvora.app.core.mesh.MeshSubmitResult
import org.alvora.app.core.model.ChatMode as CoreChatMode
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.NodeEvidence
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.store.StoredBundle
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportPeer
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.BatteryEnergyUi
import org.alvora.app.ui.model.BatteryEnergyUiState
import org.alvora.app.ui.model.CapabilityKind
import org.alvora.app.ui.model.CapabilityUi
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.DeliveryStage
import org.alvora.app.ui.model.GatewayUi
import org.alvora.app.ui.model.LocationTelemetryUi
import org.alvora.app.ui.model.MessageUi
import org.alvora.app.ui.model.NodeCategory
import org.alvora.app.ui.model.NodeSummaryUi
import org.alvora.app.ui.model.NodeUi
import org.json.JSONObject

/**
 * The constructor starts observers and an initial refresh, so the flows begin updating as soon as
 * the object exists. clock supplies "now" for store queries, expiry checks and age labels; close
 * must be called to stop the background work.
 */
class RuntimeUiRepository(
    context: Context,
    private val settings: AppSettings,
    private val capabilityProbe: DeviceCapabilityProbe,
    private val store: AlvoRaStore,
    private val runtime: RuntimeGraph,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : UiRepository,
    AutoCloseable {
    // The application context outlives any single screen, so it is kept for string lookups, time
    // formatting and service requests; construction fails if the context has none.
    private val appContext = requireNotNull(context.applicationContext)
    // With a SupervisorJob, a failure in one observer coroutine does not cancel the other
    // observers.
    private val repositoryJob = SupervisorJob()
    // Work runs on the Default dispatcher; the name only labels the coroutines for debugging.
    private val scope = CoroutineScope(repositoryJob + Dispatchers.Default + CoroutineName("AlvoRaUiRepository"))
    // Serialises refreshAll, so two refreshes never interleave their reads and writes and leave
    // snapshots mixed from different moments.
    internal val refreshMutex = Mutex()
    // Holds at most one error string per chat mode. Changes are merged into the runtime observer,
    // and buildChatContexts and contextForDestination read it to choose subtitles.
    private val modeErrors = MutableStateFlow<Map<ChatMode, String>>(emptyMap())

    // Access-ordered map that evicts the least recently used entry once it grows past 256.
    internal val decodedMessageCache = DecodedMessageCache()

    // Placeholder summary built from settings; it is shown until the first refreshAll replaces it.
    private val mutableNodeSummary = MutableStateFlow(emptyNodeSummary())
    override val nodeSummary = mutableNodeSummary.asStateFlow()

    private val mutableCapabilities = MutableStateFlow(emptyList<CapabilityUi>())
    override val capabilities = mutableCapabilities.asStateFlow()

    private val mutableChatContexts = MutableStateFlow(emptyChatContexts())
    override val chatContexts = mutableChatContexts.asStateFlow()

    // Its subscriptionCount decides whether refreshAll also loads and decodes messages, which is
    // the costly part.
    private val mutableMessages = MutableStateFlow(emptyMessages())
    override val messages = mutableMessages.asStateFlow()

    private val mutableNodes = MutableStateFlow(emptyList<NodeUi>())
    override val nodes = mutableNodes.asStateFlow()

    // Seeded from the runtime's current gateway value with engineRunning = false, so operational
    // stays false until the first refresh reads the real engine state.
    private val mutableGateway =
        MutableStateFlow(runtime.automaticGatewayState.value.toUi(engineRunning = false))
    override val gateway = mutableGateway.asStateFlow()

    // Internal and mutable so the battery collector launched in init can write it.
    internal val mutableBatteryEnergy =
        MutableStateFlow(runtime.batterySessionEnergyState.value.toUi())
    override val batteryEnergy = mutableBatteryEnergy.asStateFlow()

    // Internal and mutable so the location collector launched in init can write it.
    internal val mutableLocationTelemetry =
        MutableStateFlow(runtime.lastKnownLocationState.value.toUi())
    override val locationTelemetry = mutableLocationTelemetry.asStateFlow()

    // Observers are registered before the first refresh, so changes that arrive during session
    // setup still reach a collector.
    init {
        observeRuntimeAndStore()
        observePeriodicDeviceState()
        // The session must exist before the first full refresh; messages are included only if
        // something already subscribes to them.
        scope.launch {
            runtime.ensureSession()
            refreshAll(includeMessages = hasMessageSubscribers())
        }
        // Each collector receives this repository so it can publish into the internal location and
        // battery flows.
        scope.launch { runtime.lastKnownLocationState.collect(LocationTelemetryCollector(this@RuntimeUiRepository)) }
        scope.launch { runtime.batterySessionEnergyState.collect(BatteryEnergyCollector(this@RuntimeUiRepository)) }
    }

    // A failed service start puts the same error text on every mode, which then shows in all three
    // chat subtitles. A successful start does not clear earlier errors. Runs without messages to
    // keep the refresh light.
    override suspend fun refreshDeviceState() {
        runtime.refreshLastKnownLocation()
        if (settings.meshEnabled) {
            MeshRuntimeService.requestStart(appContext).onFailure { error ->
                val message = "ไม่สามารถเริ่ม Mesh runtime: ${error.safeMessage()}"
                modeErrors.value = ChatMode.entries.associateWith { message }
            }
        }
        refreshAll(includeMessages = false)
    }

    // getOrThrow turns a failed queue result into an exception, so the catch blocks map it to
    // Result.failure and the refresh is skipped.
    override suspend fun reportLatestLocation(): Result<Unit> =
        try {
            runtime.queueLatestLocation(true).getOrThrow()
            refreshAll(includeMessages = false)
            Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            Result.failure(error)
        }

    // Cancellation is rethrown; any other failure is returned as Result.failure.
    override suspend fun sendSos(note: String): Result<Unit> = try {
        // The note is trimmed before it is queued; an empty note is passed on as an empty string,
        // not as null.
        runtime.queueSos(note.trim()).getOrThrow()
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // A blank note becomes null through normalizedOrNull; the level is passed on without any range
    // check here.
    override suspend fun sendWaterLevel(levelCentimeters: Double, note: String?): Result<Unit> = try {
        runtime.queueTelemetry(
            TelemetryPayload.WaterLevel(
                levelCentimeters = levelCentimeters,
                note = note.normalizedOrNull(),
            ),
        ).getOrThrow()
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // A null quantity or a blank unit makes requireNotNull throw before anything is queued, and
    // that comes back as a failed Result. The name is trimmed but not checked for emptiness here.
    override suspend fun sendResource(
        name: String,
        quantity: Double?,
        unit: String?,
        note: String?,
    ): Result<Unit> = try {
        runtime.queueTelemetry(
            TelemetryPayload.Resource(
                name = name.trim(),
                quantity = requireNotNull(quantity) { "Resource quantity is required" },
                unit = requireNotNull(unit.normalizedOrNull()) { "Resource unit is required" },
                note = note.normalizedOrNull(),
            ),
        ).getOrThrow()
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // The probe runs as if the mesh were stopped with an empty queue, only to learn whether Wi-Fi
    // Direct can work. If it cannot, the capabilities are published so the UI shows why, and the
    // error text comes from the DIRECT_WIFI capability's detail or a fixed fallback.
    override suspend fun startMesh(): Result<Unit> = try {
        val capability = capabilityProbe.snapshot(false, 0)
        if (!capability.directWifiOperational) {
            mutableCapabilities.value = capability.capabilities
            error(
                capability.capabilities
                    .firstOrNull { it.kind == CapabilityKind.DIRECT_WIFI }
                    ?.detail
                    ?: "Wi-Fi Direct 2.4 GHz is unavailable on this device",
            )
        }
        // The flag is set before the service start request and rolled back if the request fails,
        // so a failed start never leaves meshEnabled true.
        settings.meshEnabled = true
        runCatching {
            MeshRuntimeService.requestStart(appContext).getOrThrow()
        }.onFailure {
            settings.meshEnabled = false
            throw it
        }
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // The flag is cleared first, so a concurrent refreshDeviceState will not restart the service.
    // The runtime is stopped before the service stop request; if that request fails, the flag
    // stays false and the runtime stays stopped.
    override suspend fun stopMesh(): Result<Unit> = try {
        settings.meshEnabled = false
        runtime.stopRuntime()
        MeshRuntimeService.requestStop(appContext).getOrThrow()
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // Returns the runtime's Result unchanged and refreshes only on success. Unlike the other
    // actions, exceptions from updateDisplayName or refreshAll are not wrapped and propagate to
    // the caller.
    override suspend fun updateNodeName(name: String): Result<Unit> {
        val result = runtime.updateDisplayName(name)
        if (result.isSuccess) refreshAll(includeMessages = false)
        return result
    }

    // Cancellation propagates; every other failure becomes a failed Result.
    override suspend fun sendMessage(mode: ChatMode, text: String): Result<Unit> = try {
        // Empty or whitespace-only text fails here without recording a mode error, so the chat
        // subtitle does not change.
        val messageText = text.trim()
        require(messageText.isNotEmpty()) { "Message must not be empty" }
        // With no active namespace there is nowhere to store the bundle. failMode records the
        // error for this mode and throws.
        val namespace = runtime.incidentNamespace.value ?: failMode(mode, "ระบบ Mesh ยังไม่พร้อมใช้งาน")
        val observations = store.nodes(namespace, clock())
        // The resolver gets the live direct peers too, so a direct destination can match a node
        // that is linked, recovering, connecting or only discovered right now.
        val destination = RuntimeDestinationResolver.resolve(
            mode = mode,
            observations = observations,
            settings = settings,
            liveDirectPeerIds = liveDirectPeerIds(runtime.engineState.value),
        )
        // Direct and passive chats need a resolved node, and the resolver's own error text is
        // preferred over the generic prompt. Server chat ignores the resolved destination.
        val target = when (mode) {
            ChatMode.DIRECT, ChatMode.PASSIVE -> {
                val selected = destination.node
                if (selected == null) failMode(mode, destination.error ?: "กรุณาเลือกโหนดปลายทาง")
                MessageTarget.Node(NodeId(selected.nodeId))
            }
            ChatMode.SERVER -> MessageTarget.Server()
        }
        val policy = when (mode) {
            ChatMode.DIRECT -> RoutePolicy.direct()
            ChatMode.PASSIVE -> RoutePolicy.passive()
            ChatMode.SERVER -> RoutePolicy.server()
        }
        // A message that cannot be built (for example text the model rejects) is recorded as this
        // mode's error before it is rethrown to the outer catch.
        val message = try {
            MeshMessage.text(
                incidentNamespace = namespace,
                senderId = NodeId(settings.nodeId),
                senderName = settings.displayName,
                target = target,
                routePolicy = policy,
                text = messageText,
            )
        } catch (failure: IllegalArgumentException) {
            setModeError(mode, failure.safeMessage())
            throw failure
        }
        // Only Stored counts as success: it clears the mode error and refreshes with messages so
        // the new bubble appears. Rejected and Shutdown record an error and throw.
        when (val submit = runtime.submitMessage(message)) {
            is MeshSubmitResult.Stored -> {
                clearModeError(mode)
                refreshAll()
            }
            is MeshSubmitResult.Rejected -> failMode(mode, submit.reason)
            MeshSubmitResult.Shutdown -> failMode(mode, "Mesh runtime ถูกปิดแล้ว")
        }
        Result.success(Unit)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Throwable) {
        Result.failure(failure)
    }

    // Server mode accepts only null, because it has no node destination. A null or blank id clears
    // the saved selection for the mode. Any other id must be a node known in the active namespace,
    // and direct mode also needs direct-radio evidence. Example: a node with lastDirectSeenMillis
    // == null that is absent from every live peer set fails the require. The saved selection is
    // left as it was, and no mode error is set.
    override suspend fun selectDestination(mode: ChatMode, nodeId: String?): Result<Unit> {
        try {
            if (mode == ChatMode.SERVER) {
                require(nodeId == null) { "Server chat always targets the command server" }
                return Result.success(Unit)
            }
            val normalizedNodeId = nodeId?.trim()?.takeIf(String::isNotEmpty)
            if (normalizedNodeId == null) {
                when (mode) {
                    ChatMode.DIRECT -> settings.selectedDirectNodeId = null
                    ChatMode.PASSIVE -> settings.selectedPassiveNodeId = null
                    ChatMode.SERVER -> Unit
                }
                clearModeError(mode)
                refreshAll()
                return Result.success(Unit)
            }
            // A missing namespace is reported as IllegalArgumentException, and an unknown node as
            // IllegalStateException. Both come back as failed Results.
            val namespace = runtime.incidentNamespace.value ?: throw IllegalArgumentException("No active mesh context")
            val observation = store.nodes(namespace, clock()).firstOrNull { it.nodeId == normalizedNodeId }
                ?: throw IllegalStateException("The selected node is not known in the active mesh context")
            when (mode) {
                ChatMode.DIRECT -> {
                    val reachableByDirectRadio = observation.lastDirectSeenMillis != null ||
                        normalizedNodeId in liveDirectPeerIds(runtime.engineState.value)
                    require(reachableByDirectRadio) {
                        "Direct chat requires a node discovered by direct radio or linked previously"
                    }
                    settings.selectedDirectNodeId = normalizedNodeId
                }
                ChatMode.PASSIVE -> settings.selectedPassiveNodeId = normalizedNodeId
                ChatMode.SERVER -> Unit
            }
            clearModeError(mode)
            refreshAll()
            return Result.success(Unit)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            return Result.failure(failure)
        }
    }

    // Four long-lived collectors. drop(1) skips each flow's current value, because init already
    // schedules a refresh. onStart still emits once at subscription. conflate lets a slow
    // collector skip intermediate engine, gateway and error changes and see only the latest.
    private fun observeRuntimeAndStore() {
        scope.launch {
            merge(
                MeshStateMapFlow(runtime.engineState.drop(1)),
                GatewayStateMapFlow(runtime.automaticGatewayState.drop(1)),
                MapStateMapFlow(modeErrors.drop(1)),
            ).onStart {
                emitStart()
            }
                .conflate()
                .collect(RefreshAllCollector(this@RuntimeUiRepository))
        }
        // Skips the namespace value present at startup and ignores nulls, so only a later switch
        // to a non-null namespace reaches this collector.
        scope.launch {
            runtime.incidentNamespace
                .drop(1)
                .filterNotNull()
                .collect(DecodedCacheRefreshCollector(this@RuntimeUiRepository))
        }
        // collectLatest cancels the handler still running for the previous store change when a new
        // one arrives.
        scope.launch {
            store.changes.collectLatest(StoreChangeRefresher(this@RuntimeUiRepository))
        }
        // The message subscriber count is wrapped and passed through distinctUntilChanged, so
        // repeated equal values do not reach the collector.
        scope.launch {
            TrueValuesFlow(PositiveCountFlow(mutableMessages.subscriptionCount).distinctUntilChanged())
                .collect(RefreshMessagesCollector(this@RuntimeUiRepository))
        }
    }

    // Sends read receipts for incoming text the user has seen. At most MAX_READ_RECEIPTS_PER_CALL
    // ids are taken, in the set's iteration order, and ids that are not UUIDs are dropped
    // silently. Example: 120 ids with 3 malformed among the first 100 gives 97 requested ids. Only
    // bundles among the latest MESSAGE_LIMIT in this mode's conversation that are still unread at
    // the destination qualify.
    override suspend fun markMessagesRead(mode: ChatMode, messageIds: Set<String>) {
        if (messageIds.isEmpty()) return
        val requestedIds = messageIds
            .asSequence()
            .take(MAX_READ_RECEIPTS_PER_CALL)
            .mapNotNull { value -> runCatching { UUID.fromString(value) }.getOrNull() }
            .toSet()
        if (requestedIds.isEmpty()) return
        val namespace = runtime.incidentNamespace.value ?: return
        val observations = store.nodes(namespace, clock())
        val selectedTarget = selectedConversationTarget(mode, observations)
        // Direct and passive receipts need a selected peer, so ids from another conversation
        // cannot be marked. Server mode passes a null target.
        if (mode != ChatMode.SERVER && selectedTarget == null) return
        val candidates = store.recentBundles(namespace, mode.toCore(), limit = MESSAGE_LIMIT)
            .filter { bundle ->
                !bundle.localOrigin &&
                    bundle.payloadType == PayloadType.TEXT &&
                    bundle.id in requestedIds &&
                    RuntimeConversationPolicy.belongs(bundle, mode, selectedTarget) &&
                    bundle.state in UNREAD_DESTINATION_STATES
            }
        // A DESTINATION_STORED bundle is first marked delivered, and marked read only if that
        // succeeds, so states always advance in order. A DELIVERED bundle goes straight to read.
        candidates.forEach { bundle ->
                when (bundle.state) {
                    BundleState.DESTINATION_STORED -> {
                        if (runtime.markDelivered(bundle.id)) runtime.markRead(bundle.id)
                    }
                    BundleState.DELIVERED -> {
                        runtime.markRead(bundle.id)
                    }
                    else -> Unit
                }
            }
        // Refreshes only when some bundle qualified; empty or fully filtered input does no store
        // writes and no refresh.
        if (candidates.isNotEmpty()) refreshAll()
    }

    override fun close() {
        // This cancels the repository's scope, and every observer with it.
        scope.cancel()
    }

    // Refreshes device state (without messages) at a fixed interval while the scope is active.
    private fun observePeriodicDeviceState() {
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first periodic refresh runs one interval after
                // construction. Cancelling the scope ends the loop at the delay.
                delay(DEVICE_REFRESH_MILLIS)
                refreshAll(includeMessages = false)
            }
        }
    }

    // Rebuilds every snapshot flow from one clock reading. includeMessages = false skips the store
    // reads and frame decoding for chat and leaves the messages flow unchanged.
    internal suspend fun refreshAll(includeMessages: Boolean = true) = refreshMutex.withLock {
        // Read state and write snapshots in the same mutex section.
        val now = clock()
        val namespace = runtime.incidentNamespace.value
        val engine = runtime.engineState.value
        // The gateway flow is updated even when there is no namespace, so its operational flag
        // follows the engine.
        mutableGateway.value = runtime.automaticGatewayState.value.toUi(engine.running)
        // Without a namespace there is no store data. Capabilities are probed as stopped with an
        // empty queue, nodes and contexts reset, and messages are cleared only when they were
        // asked for.
        if (namespace == null) {
            val capability = capabilityProbe.snapshot(
                meshRunning = false,
                queuedBundles = 0,
            )
            mutableCapabilities.value = capability.capabilities
            mutableNodeSummary.value = summary(capability, engine, 0, emptyList())
            mutableNodes.value = emptyList()
            if (includeMessages) mutableMessages.value = emptyMessages()
            mutableChatContexts.value = emptyChatContexts()
            return@withLock
        }
        // The queue count and node observations are read with the same now, so the expiry cut-offs
        // agree.
        val queueCount = store.queueCount(namespace, now)
        val observations = store.nodes(namespace, now)
        val capability = capabilityProbe.snapshot(engine.running, queueCount)
        mutableCapabilities.value = capability.capabilities
        mutableNodeSummary.value = summary(capability, engine, queueCount, observations)
        // Each observation is classified against the live peer sets; discovered peer ids are
        // collected into an ordered set for quick lookups.
        mutableNodes.value = observations.map {
            it.toUi(
                now = now,
                linkedPeerIds = engine.linkedPeerIds,
                recoveringPeerIds = engine.recoveringPeerIds,
                connectingPeerId = engine.transport.connectingPeerId,
                discoveredPeerIds = engine.transport.discoveredPeers.mapTo(LinkedHashSet(), TransportPeer::peerId),
            )
        }
        if (includeMessages) {
            // Loads up to MESSAGE_LIMIT recent text bundles for each core mode, whatever
            // destination is selected.
            val modeBundles = CoreChatMode.entries.associateWith { mode ->
                store.recentBundles(namespace, mode, MESSAGE_LIMIT)
                    .filter { it.payloadType == PayloadType.TEXT }
            }
            // Marks every incoming DESTINATION_STORED bundle that was loaded as delivered,
            // including bundles outside the selected conversation. The delivery labels built below
            // use the state values loaded before this call.
            acknowledgeSurfacedMessages(modeBundles.values.flatten())
            // Keeps only the bundles in each mode's selected conversation, keyed by core mode as
            // mapMessages expects.
            val selectedMessages = ChatMode.entries.associate { mode ->
                val target = selectedConversationTarget(mode, observations)
                mode.toCore() to modeBundles[mode.toCore()].orEmpty()
                    .filter { RuntimeConversationPolicy.belongs(it, mode, target) }
            }
            mutableMessages.value = mapMessages(selectedMessages)
        }
        // Chat contexts are rebuilt on every refresh, because engine state, selections and mode
        // errors can change without any message change.
        mutableChatContexts.value = buildChatContexts(engine, observations, now)
    }

    // True while at least one collector is subscribed to messages.
    internal fun hasMessageSubscribers(): Boolean = mutableMessages.subscriptionCount.value > 0

    // Decodes all bundles in one batch and maps them per mode. Cached decodes are reused first,
    // and the rest go to decodeFrames in one call. decodeFrames must return one result per frame
    // in the same order, because results are matched by index. Failed decodes are cached as
    // failed, so they are not retried while they stay in the cache.
    private suspend fun mapMessages(
        bundles: Map<CoreChatMode, List<StoredBundle>>,
    ): Map<ChatMode, List<MessageUi>> {
        val orderedBundles = bundles.values.flatten()
        val decodedByBundleId = HashMap<String, CachedDecode>(orderedBundles.size)
        orderedBundles.forEach { bundle ->
            decodedMessageCache[bundle.cacheKey()]?.let { decodedByBundleId[bundle.cacheKey()] = it }
        }
        val uncachedBundles = orderedBundles.filterNot { decodedByBundleId.containsKey(it.cacheKey()) }
        val decodedResults = runtime.decodeFrames(uncachedBundles.map(StoredBundle::encryptedFrame))
        uncachedBundles.forEachIndexed { index, bundle ->
            val result = decodedResults[index]
            val cached = CachedDecode(result.getOrNull(), result.isFailure)
            decodedByBundleId[bundle.cacheKey()] = cached
            decodedMessageCache[bundle.cacheKey()] = cached
        }

        // getValue cannot miss, because every bundle's key was filled from the cache or from the
        // batch. Non-text payloads are dropped, and text that TelemetryChatVisibility rejects is
        // dropped. A null message is still shown with the fallback body.
        return ChatMode.entries.associateWith { mode ->
            bundles[mode.toCore()].orEmpty().mapNotNull { bundle ->
                val decoded = decodedByBundleId.getValue(bundle.cacheKey())
                val message = decoded.message
                val text = (message?.payload as? MessagePayload.Text)?.value
                when {
                    message != null && message.payload !is MessagePayload.Text -> null
                    text != null && !TelemetryChatVisibility.shouldRender(text) -> null
                    else -> toUi(bundle, message, decoded.failed)
                }
            }
        }
    }

    // The namespace prefix keeps equal bundle ids from different incident namespaces apart; for
    // example "ns1:<uuid>" and "ns2:<uuid>" are different keys.
    private fun StoredBundle.cacheKey(): String = "$incidentNamespace:$id"

    // Only incoming bundles already stored at this destination are acknowledged; local and other
    // states are skipped.
    private suspend fun acknowledgeSurfacedMessages(bundles: List<StoredBundle>) {
        bundles.asSequence()
            .filter { !it.localOrigin && it.state == BundleState.DESTINATION_STORED }
            .forEach { runtime.markDelivered(it.id) }
    }

    // Returns the resolved node id for the mode, or null when nothing is selected or resolvable.
    // Server mode's result feeds RuntimeConversationPolicy as the target.
    private fun selectedConversationTarget(
        mode: ChatMode,
        observations: List<NodeObservation>,
    ): String? {
        return RuntimeDestinationResolver.resolve(
            mode = mode,
            observations = observations,
            settings = settings,
            liveDirectPeerIds = liveDirectPeerIds(runtime.engineState.value),
        ).node?.nodeId
    }

    // Union of linked, recovering, connecting and discovered peers. A peer in several of these
    // sets appears once.
    private fun liveDirectPeerIds(engine: MeshEngineState): Set<String> = buildSet {
        addAll(engine.linkedPeerIds)
        addAll(engine.recoveringPeerIds)
        engine.transport.connectingPeerId?.let(::add)
        engine.transport.discoveredPeers.forEach { add(it.peerId) }
    }

    // A failed decode overrides the stored bundle state, so the delivery label and stage show
    // failure. A bundle without a text payload gets the fallback body. Time is formatted with the
    // device's 12- or 24-hour setting.
    private fun toUi(
        bundle: StoredBundle,
        message: MeshMessage?,
        decodeFailed: Boolean,
    ): MessageUi {
        val localOrigin = bundle.localOrigin
        val textPayload = message?.payload as? MessagePayload.Text
        val body = textPayload?.value
            ?: "ไม่สามารถตรวจสอบหรือถอดรหัสข้อความนี้ได้"

        val delivery = if (decodeFailed) {
            DeliveryPresentation(
                label = appContext.getString(R.string.delivery_failed),
                stage = DeliveryStage.FAILED,
            )
        } else {
            deliveryPresentation(bundle)
        }

        return MessageUi(
            id = bundle.id.toString(),
            mode = bundle.mode.toUi(),
            senderLabel = if (localOrigin) "คุณ" else bundle.senderName,
            body = body,
            timeLabel = DateFormat.getTimeFormat(appContext).format(Date(bundle.createdAtMillis)),
            routeLabel = when (bundle.mode) {
                // Direct messages always show one hop. Sent messages name the target; received
                // ones do not.
                CoreChatMode.DIRECT -> if (localOrigin) {
                    "ตรงถึง ${bundle.targetValue} · 1 hop"
                } else {
                    "รับโดยตรง · 1 hop"
                }
                // Sent passive messages show progress against the hop limit, for example 2/5.
                // Received ones show only the hops taken.
                CoreChatMode.PASSIVE -> if (localOrigin) {
                    "ถึง ${bundle.targetValue} · ${bundle.hopCount}/${bundle.maxHops} hops"
                } else {
                    "รับผ่าน mesh · ${bundle.hopCount} hops"
                }
                CoreChatMode.SERVER -> "ผ่าน Gateway · ${bundle.hopCount}/${bundle.maxHops} hops"
            },
            deliveryLabel = delivery.label,
            deliveryStage = delivery.stage,
            outgoing = localOrigin,
        )
    }

    // The when covers every BundleState, so a new state will not compile until it is mapped here.
    // DELIVERED and DESTINATION_STORED share a stage but keep separate labels, and EXPIRED and
    // FAILED both map to FAILED.
    private fun deliveryPresentation(bundle: StoredBundle): DeliveryPresentation = when (bundle.state) {
        BundleState.READ -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_read),
            stage = DeliveryStage.READ,
        )
        BundleState.DELIVERED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_delivered),
            stage = DeliveryStage.DESTINATION_RECEIVED,
        )
        BundleState.DESTINATION_STORED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_destination_stored),
            stage = DeliveryStage.DESTINATION_RECEIVED,
        )
        BundleState.RELAY_STORED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_stored_by_relay),
            stage = DeliveryStage.NEXT_HOP_RECEIVED,
        )
        BundleState.GATEWAY_ACCEPTED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_gateway_accepted),
            stage = DeliveryStage.GATEWAY_ACCEPTED,
        )
        BundleState.GATEWAY_DELIVERED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_gateway_delivered),
            stage = DeliveryStage.SERVER_RECEIVED,
        )
        BundleState.QUEUED -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_queued),
            stage = DeliveryStage.QUEUED_LOCAL,
        )
        BundleState.EXPIRED,
        BundleState.FAILED,
        -> DeliveryPresentation(
            label = appContext.getString(R.string.delivery_failed),
            stage = DeliveryStage.FAILED,
        )
    }

    // Builds the three chat headers from one engine snapshot and one observation list. Only the
    // direct resolution gets the live peer set; the passive one uses the resolver's default for
    // that argument.
    private fun buildChatContexts(
        engine: MeshEngineState,
        observations: List<NodeObservation>,
        now: Long,
    ): Map<ChatMode, ChatContextUi> {
        val directResolution = RuntimeDestinationResolver.resolve(ChatMode.DIRECT, observations, settings, liveDirectPeerIds(engine))
        val passiveResolution = RuntimeDestinationResolver.resolve(ChatMode.PASSIVE, observations, settings)
        // Counts nodes that currently advertise the gateway capability, plus one when the local
        // automatic gateway is on. Example: 2 remote gateways and a local one give 3.
        val remoteGatewayCount = observations.count { it.isCurrentGateway(now) }
        val localGatewayEnabled = runtime.automaticGatewayState.value.enabled
        val gatewayCount = remoteGatewayCount + if (localGatewayEnabled) 1 else 0
        val direct = contextForDestination(
            mode = ChatMode.DIRECT,
            title = appContext.getString(R.string.chat_direct_title),
            waiting = appContext.getString(R.string.chat_direct_waiting),
            route = appContext.getString(R.string.chat_route_one_hop),
            guidance = appContext.getString(R.string.chat_select_direct_node),
            engine = engine,
            resolution = directResolution,
        )
        val passive = contextForDestination(
            mode = ChatMode.PASSIVE,
            title = appContext.getString(R.string.chat_passive_title),
            waiting = appContext.getString(R.string.chat_passive_waiting),
            route = appContext.getString(R.string.chat_route_store_forward),
            guidance = appContext.getString(R.string.chat_select_mesh_node),
            engine = engine,
            resolution = passiveResolution,
        )
        // Priority order: a recorded server error, then the gateway count, then whether the engine
        // is running, else a stopped-runtime note.
        val serverBase = when {
            modeErrors.value[ChatMode.SERVER] != null -> modeErrors.value[ChatMode.SERVER].orEmpty()
            gatewayCount > 0 -> "พบเส้นทาง Gateway $gatewayCount เส้นทาง"
            engine.running -> "ยังไม่พบ Gateway · ข้อความจะรอในคิวแบบ store-forward"
            else -> "Runtime หยุดอยู่ · ข้อความยังบันทึกในคิวถาวรได้"
        }
        // Server chat can always send, because bundles wait in the persistent queue until a
        // gateway path exists.
        val server = ChatContextUi(
            mode = ChatMode.SERVER,
            title = appContext.getString(R.string.chat_server_title),
            subtitle = serverBase,
            routeLabel = appContext.getString(R.string.chat_route_gateway),
            composerHint = "ส่งถึง Server บัญชาการผ่าน Gateway",
            canSend = true,
        )
        return mapOf(ChatMode.DIRECT to direct, ChatMode.PASSIVE to passive, ChatMode.SERVER to server)
    }

    // A recorded mode error replaces the status line. Sending is allowed only when a destination
    // node is resolved; when the engine is stopped, the status notes that the message will wait.
    private fun contextForDestination(
        mode: ChatMode,
        title: String,
        waiting: String,
        route: String,
        guidance: String,
        engine: MeshEngineState,
        resolution: DestinationResolution,
    ): ChatContextUi {
        val selected = resolution.node
        val status = modeErrors.value[mode] ?: when {
            selected != null && engine.running -> "ปลายทาง: ${selected.displayName}"
            selected != null -> "ปลายทาง: ${selected.displayName} · จะเก็บรอจนลิงก์กลับมา"
            else -> resolution.error ?: waiting
        }
        val helper = when {
            selected == null -> guidance
            else -> "ข้อความถึง ${selected.displayName}"
        }
        return ChatContextUi(
            mode = mode,
            title = title,
            subtitle = status,
            routeLabel = route,
            composerHint = helper,
            canSend = selected != null,
        )
    }

    // meshReady needs all five conditions at once: mesh enabled, engine running, Wi-Fi Direct
    // operational, transport LINKED and no bearer pending. nearbyNodeCount counts distinct ids
    // across the live peer sets, so a peer in two sets counts once.
    private fun summary(
        capability: DeviceCapabilitySnapshot,
        engine: MeshEngineState,
        queuedCount: Int,
        observations: List<NodeObservation>,
    ): NodeSummaryUi = NodeSummaryUi(
        displayName = settings.displayName,
        nodeId = settings.numericNodeId,
        deviceLabel = capability.deviceLabel,
        appVersion = "1.6.2-debug",
        meshStatus = meshStatus(engine),
        connectionDiagnostic = connectionDiagnostic(engine.transport),
        meshEnabled = settings.meshEnabled,
        meshReady = settings.meshEnabled &&
            engine.running &&
            capability.directWifiOperational &&
            engine.transport.phase == MeshTransportPhase.LINKED &&
            !engine.transport.awaitingBearer,
        batteryPercent = capability.batteryPercent,
        queuedBundleCount = queuedCount,
        nearbyNodeCount = buildSet {
            addAll(engine.linkedPeerIds)
            addAll(engine.recoveringPeerIds)
            engine.transport.connectingPeerId?.let(::add)
            addAll(engine.transport.discoveredPeers.map { it.peerId })
        }.size,
        knownRouteCount = observations.count { it.evidence == NodeEvidence.REPORTED_VIA_MESH },
    )

    // Categories are checked in priority order and are mutually exclusive. Example: a node that is
    // both linked and discovered is DIRECT_ONLINE. Evidence and lastDirectSeenMillis decide the
    // category only when the node is not live.
    private fun NodeObservation.toUi(
        now: Long,
        linkedPeerIds: Set<String>,
        recoveringPeerIds: Set<String>,
        connectingPeerId: String?,
        discoveredPeerIds: Set<String>,
    ): NodeUi {
        val direct = nodeId in linkedPeerIds
        val recovering = !direct && nodeId in recoveringPeerIds
        val connecting = !direct && !recovering && nodeId == connectingPeerId
        val discovered = !direct && !recovering && !connecting && nodeId in discoveredPeerIds
        val category = when {
            direct -> NodeCategory.DIRECT_ONLINE
            recovering -> NodeCategory.DIRECT_RECOVERING
            connecting -> NodeCategory.DIRECT_CONNECTING
            discovered -> NodeCategory.DIRECT_DISCOVERED
            evidence == NodeEvidence.REPORTED_VIA_MESH -> NodeCategory.KNOWN_VIA_MESH
            lastDirectSeenMillis != null -> NodeCategory.PREVIOUSLY_DIRECT
            else -> NodeCategory.PREVIOUSLY_DISCOVERED
        }
        // For past-contact categories, the last direct sighting is preferred, with the last report
        // as fallback; every other category uses the last report.
        val seenAtMillis = when (category) {
            NodeCategory.PREVIOUSLY_DIRECT,
            NodeCategory.PREVIOUSLY_DISCOVERED,
            -> lastDirectSeenMillis ?: lastReportedMillis

            else -> lastReportedMillis
        }
        // Only mesh-reported nodes can have an expired report; direct and past-contact categories
        // never get that label.
        val expiredReport =
            category == NodeCategory.KNOWN_VIA_MESH &&
                    reportExpiresMillis < now
        return NodeUi(
            id = nodeId,
            displayName = displayName,
            shortId = NodeIdentityPolicy.numericDisplayId(nodeId),
            category = category,
            statusLabel = when {
                category == NodeCategory.DIRECT_ONLINE -> "ออนไลน์โดยตรง"
                category == NodeCategory.DIRECT_RECOVERING -> "กำลังเชื่อมต่อใหม่"
                category == NodeCategory.DIRECT_CONNECTING -> "กำลังเชื่อมต่อ"
                category == NodeCategory.DIRECT_DISCOVERED -> "พบผ่าน Wi‑Fi Direct"
                expiredReport -> "รายงานหมดอายุ"
                category == NodeCategory.KNOWN_VIA_MESH -> "รายงานผ่าน Mesh"
                category == NodeCategory.PREVIOUSLY_DISCOVERED -> "เคยพบผ่าน direct radio"
                else -> "ออฟไลน์"
            },
            lastSeenLabel = when (category) {
                NodeCategory.DIRECT_ONLINE -> "เชื่อมต่ออยู่ขณะนี้"
                NodeCategory.DIRECT_RECOVERING -> "ลิงก์สะดุดชั่วคราว · กำลังกู้คืน"
                NodeCategory.DIRECT_CONNECTING -> "กำลังยืนยัน secure direct-radio link"
                NodeCategory.DIRECT_DISCOVERED -> "พบโดยตรงโดยไม่ใช้ router หรือ hotspot"
                else -> ageLabel(now, seenAtMillis)
            },
            routeLabel = when (category) {
                NodeCategory.DIRECT_ONLINE -> "Secure direct-radio link · 1 hop"
                NodeCategory.DIRECT_RECOVERING -> "กำลังกู้ direct radio link"
                NodeCategory.DIRECT_CONNECTING -> "กำลังสร้าง Wi‑Fi Direct group"
                NodeCategory.DIRECT_DISCOVERED -> "ค้นพบผ่าน Wi‑Fi Direct DNS‑SD"
                NodeCategory.PREVIOUSLY_DIRECT -> "เคยเชื่อมต่อโดยตรง"
                NodeCategory.PREVIOUSLY_DISCOVERED -> "เคยพบผ่าน Wi‑Fi Direct"
                NodeCategory.KNOWN_VIA_MESH -> "รายงานผ่าน " + (viaNodeId ?: "mesh")
            },
            hopCount = hopCount,
            signalLabel = signalDbm?.let { "$it dBm" },
        )
    }

    // While RUNNING, the transport's own detail is shown unless it is still waiting for a bearer
    // link. ERROR prefers the engine's lastError and falls back to the transport detail.
    private fun runtimeStatus(engine: MeshEngineState): String = when (engine.phase) {
        MeshEnginePhase.RUNNING ->
            if (engine.transport.awaitingBearer) {
                "Mesh เปิดอยู่ · Wi‑Fi Direct orchestrator กำลังสร้างลิงก์ 2.4 GHz"
            } else {
                engine.transport.detail
            }

        MeshEnginePhase.STARTING -> "กำลังเริ่ม AlvoRa runtime"
        MeshEnginePhase.STOPPING -> "กำลังหยุด AlvoRa runtime"
        MeshEnginePhase.ERROR -> "ข้อผิดพลาด: ${engine.lastError ?: engine.transport.detail}"
        MeshEnginePhase.SHUTDOWN -> "AlvoRa runtime ถูกปิดแล้ว"
        MeshEnginePhase.STOPPED -> engine.lastError ?: "AlvoRa runtime ยังไม่ทำงาน"
    }

    // With the mesh enabled, the full runtime status is shown. When disabled, only a lingering
    // error, or else the disabled status, is shown.
    private fun meshStatus(engine: MeshEngineState): String {
        if (settings.meshEnabled) return runtimeStatus(engine)
        // Keep the last non-blank error, or the transport detail while anything is in an error phase.
        val lastError = engine.lastError?.takeIf { it.isNotBlank() }
            ?: engine.transport.detail.takeIf {
                engine.phase == MeshEnginePhase.ERROR || engine.transport.phase == MeshTransportPhase.ERROR
            }
        return if (lastError != null) {
            appContext.getString(R.string.node_mesh_last_error, lastError)
        } else {
            appContext.getString(R.string.node_mesh_disabled_status)
        }
    }

    // Builds the one-line diagnostic from the transport snapshot. The arguments are positional and
    // must match the placeholders in node_connection_diagnostic_format. A frequency of zero or
    // less is shown as "unknown".
    private fun connectionDiagnostic(snapshot: MeshTransportSnapshot): String {
        val event = snapshot.diagnostics
        val phaseCode = when (snapshot.phase) {
            MeshTransportPhase.STOPPED -> "D0/STOPPED"
            MeshTransportPhase.STARTING -> "D1/STARTING"
            MeshTransportPhase.DISCOVERING -> "D2/DISCOVERING"
            MeshTransportPhase.CONNECTING -> "D3/CONNECTING"
            MeshTransportPhase.NETWORK_READY -> "D3/NETWORK_READY"
            MeshTransportPhase.GROUP_FORMED -> "D4/GROUP_FORMED"
            MeshTransportPhase.LINKED -> "D5/LINKED"
            MeshTransportPhase.BACKOFF -> "R1/BACKOFF"
            MeshTransportPhase.ERROR -> "E1/ERROR"
        }
        return appContext.getString(
            R.string.node_connection_diagnostic_format,
            phaseCode,
            event.lastEvent,
            event.advertisementReady.connectionDiagnosticReadiness(),
            event.serviceRequestReady.connectionDiagnosticReadiness(),
            event.discoveryRunning.connectionDiagnosticReadiness(),
            event.dnsServiceCallbacks,
            event.dnsTxtCallbacks,
            event.connectAttempts,
            event.groupCallbacks,
            event.connectionInfoCallbacks,
            appContext.getString(
                if (event.waitingForSystemConsent) R.string.node_connection_diagnostic_yes
                else R.string.node_connection_diagnostic_no,
            ),
            snapshot.discoveredPeers.size,
            snapshot.linkedPeerIds.size,
            snapshot.operatingFrequencyMhz.takeIf { it > 0 }?.let { "$it MHz" } ?: "unknown",
            snapshot.detail,
        )
    }

    // Maps a readiness flag to its localised ready or not-ready word for the diagnostic line.
    private fun Boolean.connectionDiagnosticReadiness(): String {
        return appContext.getString(
            if (this) R.string.node_connection_diagnostic_ready
            else R.string.node_connection_diagnostic_not_ready,
        )
    }

    // A directly linked node counts even with an expired report. Any other node needs an unexpired
    // report. Malformed JSON or a missing "gateway" key gives false.
    private fun NodeObservation.isCurrentGateway(now: Long): Boolean {
        if (!directLinked && reportExpiresMillis < now) return false
        return runCatching {
            JSONObject(capabilitiesJson).optBoolean("gateway", false)
        }.getOrDefault(false)
    }

    // A timestamp in the future is clamped to age 0. Each unit rounds down: 90 minutes gives 1
    // hour, and 59 seconds gives the "just now" text.
    private fun ageLabel(now: Long, timestamp: Long): String {
        val age = (now - timestamp).coerceAtLeast(0L)
        return when {
            age < TimeUnit.MINUTES.toMillis(1) -> "พบเมื่อครู่นี้"
            age < TimeUnit.HOURS.toMillis(1) -> "พบเมื่อ ${TimeUnit.MILLISECONDS.toMinutes(age)} นาทีที่แล้ว"
            age < TimeUnit.DAYS.toMillis(1) -> "พบเมื่อ ${TimeUnit.MILLISECONDS.toHours(age)} ชั่วโมงที่แล้ว"
            else -> "พบเมื่อ ${TimeUnit.MILLISECONDS.toDays(age)} วันที่แล้ว"
        }
    }

    // A new map is assigned so the StateFlow emits. Setting the same text again produces an equal
    // map, so no emission follows.
    private fun setModeError(mode: ChatMode, message: String) {
        modeErrors.value = modeErrors.value + (mode to message)
    }

    // Returns Nothing, so callers can use it in an elvis or a branch. error throws
    // IllegalStateException, which the action's catch turns into a failed Result.
    private fun failMode(mode: ChatMode, message: String): Nothing {
        setModeError(mode, message)
        error(message)
    }

    // Removing a mode with no error yields an equal map, so observers see no emission.
    private fun clearModeError(mode: ChatMode) {
        modeErrors.value = modeErrors.value - mode
    }

    // Uses settings as they stand at construction; the probe-backed fields stay zero until the
    // first refresh.
    private fun emptyNodeSummary(): NodeSummaryUi {
        return NodeSummaryUi(
            displayName = settings.displayName,
            nodeId = settings.numericNodeId,
            deviceLabel = "Android",
            appVersion = "1.6.2-debug",
            meshStatus = appContext.getString(R.string.node_mesh_disabled_status),
            connectionDiagnostic = appContext.getString(R.string.node_connection_diagnostic_waiting),
            meshEnabled = settings.meshEnabled,
            meshReady = false,
            batteryPercent = 0,
            queuedBundleCount = 0,
            nearbyNodeCount = 0,
            knownRouteCount = 0,
        )
    }

    // Every mode starts unable to send until a refresh resolves destinations or replaces the
    // server context.
    private fun emptyChatContexts(): Map<ChatMode, ChatContextUi> {
        return mapOf(
            ChatMode.DIRECT to ChatContextUi(
                mode = ChatMode.DIRECT,
                title = appContext.getString(R.string.chat_direct_title),
                subtitle = appContext.getString(R.string.chat_direct_waiting),
                routeLabel = appContext.getString(R.string.chat_route_one_hop),
                composerHint = appContext.getString(R.string.chat_select_direct_node),
                canSend = false,
            ),
            ChatMode.PASSIVE to ChatContextUi(
                mode = ChatMode.PASSIVE,
                title = appContext.getString(R.string.chat_passive_title),
                subtitle = appContext.getString(R.string.chat_passive_waiting),
                routeLabel = appContext.getString(R.string.chat_route_store_forward),
                composerHint = appContext.getString(R.string.chat_select_mesh_node),
                canSend = false,
            ),
            ChatMode.SERVER to ChatContextUi(
                mode = ChatMode.SERVER,
                title = appContext.getString(R.string.chat_server_title),
                subtitle = appContext.getString(R.string.chat_server_waiting),
                routeLabel = appContext.getString(R.string.chat_route_gateway),
                composerHint = appContext.getString(R.string.chat_waiting_gateway),
                canSend = false,
            ),
        )
    }

    // One empty list per UI mode, so consumers can look up any mode without a null check.
    private fun emptyMessages(): Map<ChatMode, List<MessageUi>> = ChatMode.entries.associateWith { emptyList() }

    // operational needs both the gateway to be enabled and the engine to be running; automatic is
    // always true here.
    private fun AutomaticGatewayState.toUi(engineRunning: Boolean): GatewayUi {
        return GatewayUi(
            automatic = true,
            meshEnabled = meshEnabled,
            validatedInternet = validatedInternet,
            enabled = enabled,
            serverReachable = serverReachable,
            gatewayLeaseId = gatewayLeaseId,
            gatewayLeaseExpiresAtMillis = gatewayLeaseExpiresAtMillis,
            endpoint = endpoint,
            operational = enabled && engineRunning,
        )
    }

    // Measurements are published as null until the state reports it has them, so the UI can tell
    // "not measured" from zero.
    internal fun BatterySessionEnergyState.toUi(): BatteryEnergyUi {
        return BatteryEnergyUi(
            dischargedMilliampHours = dischargedMilliampHours.takeIf { hasMeasurement },
            dischargedBatteryPercent = dischargedBatteryPercent.takeIf { hasBatteryPercentMeasurement },
            sessionActive = sessionActive,
            state = when (phase) {
                BatteryEnergyPhase.IDLE -> BatteryEnergyUiState.IDLE
                BatteryEnergyPhase.MEASURING -> BatteryEnergyUiState.MEASURING
                BatteryEnergyPhase.PAUSED_CHARGING -> BatteryEnergyUiState.PAUSED_CHARGING
                BatteryEnergyPhase.REBASING -> BatteryEnergyUiState.REBASING
                BatteryEnergyPhase.TEMPORARILY_UNAVAILABLE -> BatteryEnergyUiState.TEMPORARILY_UNAVAILABLE
                BatteryEnergyPhase.UNSUPPORTED -> BatteryEnergyUiState.UNSUPPORTED
                BatteryEnergyPhase.COMPLETED -> BatteryEnergyUiState.COMPLETED
            },
        )
    }

    // The fix label adds rounded-down accuracy in metres only when accuracy is known. With no
    // sample, a fixed waiting text is shown.
    internal fun LastKnownLocationState.toUi(): LocationTelemetryUi {
        val location = sample
        val observedTime = location?.let {
            DateFormat.getTimeFormat(appContext).format(Date(it.observedAtMillis))
        }
        val detailText = location?.let {
            "ตำแหน่งล่าสุด $observedTime${it.accuracyMeters?.let { accuracy -> " · ±${accuracy.toInt()} ม." }.orEmpty()}"
        } ?: "ยังไม่มีพิกัดที่พร้อมส่ง"
        return LocationTelemetryUi(
            permissionGranted = permissionGranted,
            locationEnabled = locationEnabled,
            sampleAvailable = location != null,
            statusLabel = detail,
            fixLabel = detailText,
        )
    }

    // Trims the text and turns blank into null; for example "  " becomes null and " cm " becomes
    // "cm".
    private fun String?.normalizedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    // UI and core chat modes have the same three entries; both mappings are exhaustive whens.
    private fun CoreChatMode.toUi(): ChatMode = when (this) {
        CoreChatMode.DIRECT -> ChatMode.DIRECT
        CoreChatMode.PASSIVE -> ChatMode.PASSIVE
        CoreChatMode.SERVER -> ChatMode.SERVER
    }

    private fun ChatMode.toCore(): CoreChatMode = when (this) {
        ChatMode.DIRECT -> CoreChatMode.DIRECT
        ChatMode.PASSIVE -> CoreChatMode.PASSIVE
        ChatMode.SERVER -> CoreChatMode.SERVER
    }

    // failed is true when decoding threw; message is then null and the bubble shows the fallback
    // body with a failed stage.
    internal data class CachedDecode(
        val message: MeshMessage?,
        val failed: Boolean,
    )

    private data class DeliveryPresentation(
        val label: String,
        val stage: DeliveryStage,
    )

    // Like runCatching, but lets coroutine cancellation propagate.
    private suspend fun <T> suspendResult(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Throwable) {
        Result.failure(failure)
    }

    internal companion object {
        /**
         * Caps read receipts per call, bounding store work for one markMessagesRead.
         */
        private const val MAX_READ_RECEIPTS_PER_CALL = 100
        /**
         * Recent bundles loaded per mode, both for display and for read-receipt candidates.
         */
        private const val MESSAGE_LIMIT = 150
        private val DEVICE_REFRESH_MILLIS = TimeUnit.SECONDS.toMillis(30L)
        /**
         * A 250 ms store-change debounce interval, kept on the companion.
         */
        val STORE_CHANGE_DEBOUNCE_MILLIS = 250L
        /**
         * Incoming bundle states that can still move toward READ.
         */
        private val UNREAD_DESTINATION_STATES = setOf(BundleState.DESTINATION_STORED, BundleState.DELIVERED)
    }
}
