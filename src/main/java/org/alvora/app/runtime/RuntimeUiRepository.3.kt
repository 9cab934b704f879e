package org.alvora.app.runtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import org.alvora.app.core.mesh.MeshSubmitResult
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.NodeUi

class RuntimeUiRepository(
    private val settings: AppSettings,
    private val store: AlvoRaStore,
    private val runtime: RuntimeGraph,
    private val clock: () -> Long,
    private val nodes: StateFlow<List<NodeUi>>,
) : UiRepository, AutoCloseable {

    override suspend fun updateNodeName(name: String): Result<Unit> {
        val result = runtime.updateDisplayName(name)
        // Messages are not reloaded, since only the display name changed.
        if (result.isSuccess) refreshAll(includeMessages = false)
        return result
    }

    // Cancellation propagates; every other failure becomes a failed Result.
    override suspend fun sendMessage(mode: ChatMode, text: String): Result<Unit> = try {
        val messageText = text.trim()
        // Whitespace-only text fails here, before any mode error is recorded, and comes back as a
        // failed Result.
        require(messageText.isNotEmpty()) { "Message must not be empty" }
        val namespace = runtime.incidentNamespace.value ?: failMode(mode, "ระบบ Mesh ยังไม่พร้อมใช้งาน")
        val observations = store.nodes(namespace, clock())
        val destination = RuntimeDestinationResolver.resolve(
            mode = mode,
            observations = observations,
            settings = settings,
            liveDirectPeerIds = liveDirectPeerIds(runtime.engineState.value),
        )
        val target = when (mode) {
            ChatMode.DIRECT, ChatMode.PASSIVE -> {
                val selected = destination.node
                // failMode must never return: the next line relies on selected being smart-cast to
                // non-null.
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
        val message = try {
            MeshMessage.text(
                namespaceId = namespace,
                senderId = NodeId(settings.nodeId),
                senderDisplayName = settings.displayName,
                target = target,
                routePolicy = policy,
                text = messageText,
            )
        } catch (failure: IllegalArgumentException) {
            // The error is recorded for the mode, then rethrown so the outer catch turns it into a
            // failed Result.
            setModeError(mode, failure.safeMessage())
            throw failure
        }
        when (val submit = runtime.submitMessage(message)) {
            is MeshSubmitResult.Stored -> {
                // The mode error is cleared only once the runtime has stored the message.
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

    override suspend fun selectDestination(mode: ChatMode, nodeId: String?): Result<Unit> {
        try {
            if (mode == ChatMode.SERVER) {
                // Server mode never stores a selection, so any non-null id is rejected.
                require(nodeId == null) { "Server chat always targets the command server" }
                return Result.success(Unit)
            }
            // A blank or whitespace-only id clears the selection instead of failing.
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
            val namespace = runtime.incidentNamespace.value ?: throw IllegalArgumentException("No active mesh context")
            // The node must appear in the active namespace's observations as of the current clock
            // time.
            val observation = store.nodes(namespace, clock()).firstOrNull { it.nodeId == normalizedNodeId }
                ?: throw IllegalStateException("The selected node is not known in the active mesh context")
            when (mode) {
                ChatMode.DIRECT -> {
                    // A node qualifies if it was ever seen over direct radio or is a live direct
                    // peer right now.
                    val directPeerId = observation.lastDirectSeenMillis != null ||
                        normalizedNodeId in liveDirectPeerIds(runtime.engineState.value)
                    require(directPeerId) {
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

}
