package org.alvora.app.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.core.transport.TransportPeer
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.CapabilityUi
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.GatewayUi
import org.alvora.app.ui.model.MessageUi
import org.alvora.app.ui.model.NodeSummaryUi
import org.alvora.app.ui.model.NodeUi

/**
 * Private constructor; exposes UI state as flows that only refreshAll rewrites after construction.
 */
class RuntimeUiRepository private constructor(
    private val capabilityProbe: DeviceCapabilityProbe,
    private val store: AlvoRaStore,
    private val runtime: RuntimeGraph,
    private val clock: () -> Long,
) : UiRepository, AutoCloseable {
    /**
     * Serializes refreshAll so one refresh's snapshots are never interleaved with another's.
     */
    private val refreshMutex = Mutex()
    /**
     * Before the first refresh, the summary reports transport stopped, zero cached bundles and no
     * nodes.
     */
    private val mutableNodeSummary = MutableStateFlow<NodeSummaryUi>(
        summary(capabilityProbe.snapshot(false, 0), runtime.engineState.value, 0, emptyList()),
    )
    private val mutableCapabilities = MutableStateFlow(emptyList<CapabilityUi>())
    private val mutableChatContexts = MutableStateFlow<Map<ChatMode, ChatContextUi>>(emptyChatContexts())
    private val mutableMessages = MutableStateFlow<Map<ChatMode, List<MessageUi>>>(emptyMessages())
    private val mutableNodes = MutableStateFlow(emptyList<NodeUi>())
    private val nodes: StateFlow<List<NodeUi>> = mutableNodes

    private val mutableGateway = MutableStateFlow<GatewayUi>(
        runtime.automaticGatewayState.value.toUi(runtime.engineState.value.running),
    )

    /**
     * With includeMessages false, message lists keep their last value and nothing is acknowledged.
     */
    private suspend fun refreshAll(includeMessages: Boolean = true) = refreshMutex.withLock {
        // Read state and write snapshots in the same mutex section.
        val now = clock()
        val namespace = runtime.incidentNamespace.value
        val engine = runtime.engineState.value
        mutableGateway.value = runtime.automaticGatewayState.value.toUi(engine.running)
        // With no incident namespace every snapshot is reset and capabilities report transport
        // stopped, even if the engine is running.
        if (namespace == null) {
            val capability = capabilityProbe.snapshot(
                transportRunning = false,
                cachedBundles = 0,
            )
            mutableCapabilities.value = capability.capabilities
            mutableNodeSummary.value = summary(capability, engine, 0, emptyList())
            mutableNodes.value = emptyList()
            if (includeMessages) mutableMessages.value = emptyMessages()
            mutableChatContexts.value = emptyChatContexts()
            return@withLock
        }
        val queueCount = store.queueCount(namespace, now)
        val observations = store.nodes(namespace, now)
        val capability = capabilityProbe.snapshot(engine.running, queueCount)
        mutableCapabilities.value = capability.capabilities
        mutableNodeSummary.value = summary(capability, engine, queueCount, observations)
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
            // Keyed by core ChatMode; each mode takes at most 150 recent bundles, text only.
            val modeBundles = org.alvora.app.core.model.ChatMode.entries.associateWith { mode ->
                store.recentBundles(namespace, mode, 150)
                    .filter { it.payloadType == PayloadType.TEXT }
            }
            // Acknowledges every fetched text bundle, including ones the selected-conversation
            // filter below drops.
            acknowledgeSurfacedMessages(modeBundles.values.flatten())
            val selectedMessages = ChatMode.entries.associate { mode ->
                val target = selectedConversationTarget(mode, observations)
                mode.toCore() to modeBundles[mode.toCore()].orEmpty()
                    .filter { RuntimeConversationPolicy.belongs(it, mode, target) }
            }
            mutableMessages.value = mapMessages(selectedMessages)
        }
        mutableChatContexts.value = buildChatContexts(engine, observations, now)
    }

    private fun hasMessageSubscribers(): Boolean = mutableMessages.subscriptionCount.value > 0

}
