package org.alvora.app.runtime

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.MessageUi
import org.alvora.app.ui.model.NodeUi

// Bridges the runtime and the store to the UI: marks incoming chat messages
// as read and runs the background observers that keep UI state current.
class RuntimeUiRepository(
    private val store: AlvoRaStore,
    private val runtime: RuntimeGraph,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
) : UiRepository, AutoCloseable {
    private val modeErrors = MutableStateFlow<Map<ChatMode, String?>>(emptyMap())
    private val nodes: StateFlow<List<NodeUi>> = MutableStateFlow<List<NodeUi>>(emptyList())
    private val mutableMessages = MutableStateFlow<Map<ChatMode, List<MessageUi>>>(ChatMode.entries.associateWith { emptyList() })

    init {
        observeRuntimeAndStore()
    }

    private fun observeRuntimeAndStore() {
        scope.launch {
            // Each source drops its current value so that startup refreshes once, through onStart,
            // rather than once per flow; conflate merges bursts into a single refresh.
            merge(
                runtime.engineState.drop(1).map { },
                runtime.automaticGatewayState.drop(1).map { },
                modeErrors.drop(1).map { },
            ).onStart {
                emit(Unit)
            }
                .conflate()
                .collect {
                    refreshAll()
                }
        }
        scope.launch {
            // Dropping the current value clears state only when the namespace really changes.
            runtime.incidentNamespace
                .drop(1)
                .collect { clearObservedIncidentState() }
        }
        scope.launch {
            store.changes
                .collectLatest {
                    // collectLatest cancels the pending delay on every new change, so a refresh
                    // runs only after the store stays quiet for the debounce period.
                    delay(STORE_CHANGE_DEBOUNCE_MILLIS)
                    refreshAll()
                }
        }
        scope.launch {
            // Messages reload only when the subscriber count goes from zero to some, not for each
            // extra subscriber.
            mutableMessages.subscriptionCount
                .map { count -> count > 0 }
                .distinctUntilChanged()
                .filter { active -> active }
                .collect { refreshMessages() }
        }
    }

    companion object {
        private val UNREAD_DESTINATION_STATES = setOf(
            BundleState.DESTINATION_STORED,
            BundleState.DELIVERED,
        )
    }
    override suspend fun markMessagesRead(mode: ChatMode, messageIds: Set<String>) {
        if (messageIds.isEmpty()) return
        // At most 100 ids are taken, and ids that are not valid UUIDs are dropped without error.
        val requestedIds = messageIds
            .asSequence()
            .take(100)
            .mapNotNull { value -> runCatching { UUID.fromString(value) }.getOrNull() }
            .toSet()
        if (requestedIds.isEmpty()) return
        val namespace = runtime.incidentNamespace.value ?: return
        val observations = store.nodes(namespace, clock())
        val selectedTarget = selectedConversationTarget(mode, observations)
        // Every mode except SERVER needs a selected conversation target.
        if (mode != ChatMode.SERVER && selectedTarget == null) return
        val candidates = store.recentBundles(namespace, mode.toCore(), limit = 150)
            .filter { bundle ->
                !bundle.localOrigin &&
                    bundle.payloadType == PayloadType.TEXT &&
                    bundle.id in requestedIds &&
                    RuntimeConversationPolicy.belongs(bundle, mode, selectedTarget) &&
                    bundle.state in UNREAD_DESTINATION_STATES
            }
        candidates.forEach { bundle ->
                when (bundle.state) {
                    BundleState.DESTINATION_STORED -> {
                        // A stored bundle has to be marked delivered before it can be marked read,
                        // so it is marked read only if that step succeeds.
                        if (runtime.markDelivered(bundle.id)) runtime.markRead(bundle.id)
                    }
                    BundleState.DELIVERED -> {
                        runtime.markRead(bundle.id)
                    }
                    else -> Unit
                }
            }
        if (candidates.isNotEmpty()) refreshAll()
    }

    override fun close() {
        // This cancels the whole scope that was passed in, and every observer with it.
        scope.cancel()
    }
}
