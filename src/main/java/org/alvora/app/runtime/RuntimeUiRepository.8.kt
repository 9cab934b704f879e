package org.alvora.app.runtime

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.R
import org.alvora.app.core.mesh.MeshEnginePhase
import org.alvora.app.core.mesh.MeshEngineState
import org.alvora.app.core.store.NodeEvidence
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.NodeCategory
import org.alvora.app.ui.model.NodeSummaryUi
import org.alvora.app.ui.model.NodeUi

class RuntimeUiRepository(
    private val settings: AppSettings,
    private val runtime: RuntimeGraph,
    private val appContext: Context,
) : UiRepository, AutoCloseable {

    private val modeErrors = MutableStateFlow<Map<ChatMode, String>>(emptyMap())

    private fun buildChatContexts(
        engine: MeshEngineState,
        observations: List<NodeObservation>,
        now: Long,
    ): Map<ChatMode, ChatContextUi> {
        // Only direct mode gets the live peer ids. Passive resolution works from observations and
        // settings alone.
        val directResolution = RuntimeDestinationResolver.resolve(ChatMode.DIRECT, observations, settings, liveDirectPeerIds(engine))
        val passiveResolution = RuntimeDestinationResolver.resolve(ChatMode.PASSIVE, observations, settings)
        val remoteGatewayCount = observations.count { it.isCurrentGateway(now) }
        val localGatewayEnabled = runtime.automaticGatewayState.value.enabled
        // This device's own enabled gateway counts as one route. Example: 2 current remote
        // gateways plus the local one gives 3.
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
        val serverBase = when {
            // A stored server-mode error replaces the gateway count. It stays until it is removed
            // from modeErrors.
            modeErrors.value[ChatMode.SERVER] != null -> modeErrors.value[ChatMode.SERVER].orEmpty()
            gatewayCount > 0 -> "พบเส้นทาง Gateway $gatewayCount เส้นทาง"
            engine.running -> "ยังไม่พบ Gateway · ข้อความจะรอในคิวแบบ store-forward"
            else -> "Runtime หยุดอยู่ · ข้อความยังบันทึกในคิวถาวรได้"
        }
        // Server mode can always send. Without a gateway, the status text says messages wait in
        // the queue.
        val server = ChatContextUi(
            mode = ChatMode.SERVER,
            title = appContext.getString(R.string.chat_server_title),
            statusText = serverBase,
            routeText = appContext.getString(R.string.chat_route_gateway),
            helperText = "ส่งถึง Server บัญชาการผ่าน Gateway",
            canSend = true,
        )
        return mapOf(ChatMode.DIRECT to direct, ChatMode.PASSIVE to passive, ChatMode.SERVER to server)
    }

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
        // A stored error for this mode overrides the destination text. canSend still depends only
        // on whether a node was resolved.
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
            statusText = status,
            routeText = route,
            helperText = helper,
            canSend = selected != null,
        )
    }

    private fun summary(
        capability: DeviceCapabilitySnapshot,
        engine: MeshEngineState,
        queuedCount: Int,
        observations: List<NodeObservation>,
    ): NodeSummaryUi = NodeSummaryUi(
        nodeName = settings.displayName,
        nodeId = settings.numericNodeId,
        deviceModel = capability.deviceLabel,
        appVersion = "1.6.2-debug",
        runtimeStatus = meshStatus(engine),
        transportDiagnostic = connectionDiagnostic(engine.transport),
        meshEnabled = settings.meshEnabled,
        meshReady = settings.meshEnabled &&
            engine.running &&
            capability.directWifiOperational &&
            engine.transport.phase == MeshTransportPhase.LINKED &&
            !engine.transport.awaitingBearer,
        batteryPercent = capability.batteryPercent,
        queuedMessages = queuedCount,
        connectedDirectCount = buildSet {
            // Each peer is counted once even if it appears in several sources. Example: linked
            // {a}, recovering {b}, connecting a, discovered {a, c} gives 3, not 5.
            addAll(engine.linkedPeerIds)
            addAll(engine.recoveringPeerIds)
            engine.transport.connectingPeerId?.let(::add)
            addAll(engine.transport.discoveredPeers.map { it.peerId })
        }.size,
        knownViaMeshCount = observations.count { it.evidence == NodeEvidence.REPORTED_VIA_MESH },
    )

    private fun NodeObservation.toUi(
        now: Long,
        linkedPeerIds: Set<String>,
        recoveringPeerIds: Set<String>,
        connectingPeerId: String?,
        discoveredPeerIds: Set<String>,
    ): NodeUi {
        // The four direct flags are mutually exclusive and checked strongest first: linked,
        // recovering, connecting, then discovered. A peer that appears in several transport sets
        // gets only its strongest category.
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
        // Offline categories prefer the last direct sighting and fall back to the last report.
        // Every other category uses the report time.
        val age = when (category) {
            NodeCategory.PREVIOUSLY_DIRECT,
            NodeCategory.PREVIOUSLY_DISCOVERED,
            -> lastDirectSeenMillis ?: lastReportedMillis

            else -> lastReportedMillis
        }
        // Only mesh-reported nodes can expire. A report whose expiry equals now still counts as
        // current.
        val expiredReport =
            category == NodeCategory.KNOWN_VIA_MESH &&
                    reportExpiresMillis < now
        return NodeUi(
            nodeId = nodeId,
            displayName = displayName,
            compactNumericId = NodeIdentityPolicy.numericDisplayId(nodeId),
            category = category,
            statusText = when {
                category == NodeCategory.DIRECT_ONLINE -> "ออนไลน์โดยตรง"
                category == NodeCategory.DIRECT_RECOVERING -> "กำลังเชื่อมต่อใหม่"
                category == NodeCategory.DIRECT_CONNECTING -> "กำลังเชื่อมต่อ"
                category == NodeCategory.DIRECT_DISCOVERED -> "พบผ่าน Wi‑Fi Direct"
                // This must come before the KNOWN_VIA_MESH branch, or expired reports would show
                // the ordinary mesh-report text.
                expiredReport -> "รายงานหมดอายุ"
                category == NodeCategory.KNOWN_VIA_MESH -> "รายงานผ่าน Mesh"
                category == NodeCategory.PREVIOUSLY_DISCOVERED -> "เคยพบผ่าน direct radio"
                else -> "ออฟไลน์"
            },
            lastContactText = when (category) {
                NodeCategory.DIRECT_ONLINE -> "เชื่อมต่ออยู่ขณะนี้"
                NodeCategory.DIRECT_RECOVERING -> "ลิงก์สะดุดชั่วคราว · กำลังกู้คืน"
                NodeCategory.DIRECT_CONNECTING -> "กำลังยืนยัน secure direct-radio link"
                NodeCategory.DIRECT_DISCOVERED -> "พบโดยตรงโดยไม่ใช้ router หรือ hotspot"
                else -> ageLabel(now, age)
            },
            routeText = when (category) {
                NodeCategory.DIRECT_ONLINE -> "Secure direct-radio link · 1 hop"
                NodeCategory.DIRECT_RECOVERING -> "กำลังกู้ direct radio link"
                NodeCategory.DIRECT_CONNECTING -> "กำลังสร้าง Wi‑Fi Direct group"
                NodeCategory.DIRECT_DISCOVERED -> "ค้นพบผ่าน Wi‑Fi Direct DNS‑SD"
                NodeCategory.PREVIOUSLY_DIRECT -> "เคยเชื่อมต่อโดยตรง"
                NodeCategory.PREVIOUSLY_DISCOVERED -> "เคยพบผ่าน Wi‑Fi Direct"
                // Falls back to "mesh" when no relaying node id was recorded.
                NodeCategory.KNOWN_VIA_MESH -> "รายงานผ่าน " + (viaNodeId ?: "mesh")
            },
            hopCount = hopCount,
            signalText = signalDbm?.let { "$it dBm" },
        )
    }

    private fun runtimeStatus(engine: MeshEngineState): String = when (engine.phase) {
        MeshEnginePhase.RUNNING ->
            if (engine.transport.awaitingBearer) {
                "Mesh เปิดอยู่ · Wi‑Fi Direct orchestrator กำลังสร้างลิงก์ 2.4 GHz"
            } else {
                // While running with a bearer in place, the transport's own detail is the status.
                engine.transport.detail
            }

        MeshEnginePhase.STARTING -> "กำลังเริ่ม AlvoRa runtime"
        MeshEnginePhase.STOPPING -> "กำลังหยุด AlvoRa runtime"
        MeshEnginePhase.ERROR -> "ข้อผิดพลาด: ${engine.lastError ?: engine.transport.detail}"
        MeshEnginePhase.SHUTDOWN -> "AlvoRa runtime ถูกปิดแล้ว"
        // A stopped engine still shows its last error if one exists.
        MeshEnginePhase.STOPPED -> engine.lastError ?: "AlvoRa runtime ยังไม่ทำงาน"
    }

    private fun meshStatus(engine: MeshEngineState): String {
        // Mesh enabled shows the full runtime status. Disabled shows only a last error or the
        // disabled text.
        if (settings.meshEnabled) return runtimeStatus(engine)
        // Keep the last non-blank error, or the transport detail while anything is in an error phase.
        val lastError = engine.lastError?.takeIf { it.isNotBlank() }
            ?: engine.transport.detail.takeIf {
                // Transport detail is used only while the engine or the transport is in an error
                // phase. A blank lastError is skipped.
                engine.phase == MeshEnginePhase.ERROR || engine.transport.phase == MeshTransportPhase.ERROR
            }
        return if (lastError != null) {
            appContext.getString(R.string.node_mesh_last_error, lastError)
        } else {
            appContext.getString(R.string.node_mesh_disabled_status)
        }
    }

}
