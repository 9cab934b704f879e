package org.alvora.app.runtime

import android.content.Context
import android.text.format.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.R
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.BatteryEnergyUi
import org.alvora.app.ui.model.BatteryEnergyUiState
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.DeliveryStage
import org.alvora.app.ui.model.GatewayUi
import org.alvora.app.ui.model.LocationTelemetryUi
import org.alvora.app.ui.model.MessageUi
import org.alvora.app.ui.model.NodeSummaryUi
import org.json.JSONObject

@OptIn(ExperimentalCoroutinesApi::class)
class RuntimeUiRepository(
    private val settings: AppSettings,
    private val appContext: Context,
    private val modeErrors: MutableStateFlow<Map<ChatMode, String>>,
) : UiRepository, AutoCloseable {
    private fun connectionDiagnostic(snapshot: MeshTransportSnapshot): String {
        val event = snapshot.diagnostics
        // CONNECTING and NETWORK_READY share the D3 prefix and differ only by name.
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
        // The argument order must match the placeholders in node_connection_diagnostic_format.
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

    private fun Boolean.connectionDiagnosticReadiness(): String {
        return appContext.getString(
            if (this) R.string.node_connection_diagnostic_ready
            else R.string.node_connection_diagnostic_not_ready,
        )
    }

    private fun NodeObservation.isCurrentGateway(now: Long): Boolean {
        // Direct links count whatever their report expiry; others must not be past it. An expiry
        // equal to now still counts.
        if (!directLinked && reportExpiresMillis < now) return false
        // Malformed capabilities JSON or a missing "gateway" key both read as not a gateway.
        return runCatching {
            JSONObject(capabilitiesJson).optBoolean("gateway", false)
        }.getOrDefault(false)
    }

    private fun ageLabel(now: Long, timestamp: Long): String {
        // Clamped so a timestamp ahead of now reads as the newest label. Units truncate: 90
        // minutes of age falls in the hour bucket and shows 1.
        val age = (now - timestamp).coerceAtLeast(0L)
        return when {
            age < TimeUnit.MINUTES.toMillis(1) -> "พบเมื่อครู่นี้"
            age < TimeUnit.HOURS.toMillis(1) -> "พบเมื่อ ${TimeUnit.MILLISECONDS.toMinutes(age)} นาทีที่แล้ว"
            age < TimeUnit.DAYS.toMillis(1) -> "พบเมื่อ ${TimeUnit.MILLISECONDS.toHours(age)} ชั่วโมงที่แล้ว"
            else -> "พบเมื่อ ${TimeUnit.MILLISECONDS.toDays(age)} วันที่แล้ว"
        }
    }

    private fun setModeError(mode: ChatMode, message: String) {
        // Publishes a new map instance so the StateFlow emits. Setting the same message again
        // yields an equal map and no new emission.
        modeErrors.value = modeErrors.value + (mode to message)
    }

    /**
     * Records the error for the mode before throwing, so the UI already shows the message when the
     * IllegalStateException from error() unwinds the caller.
     */
    private fun failMode(mode: ChatMode, message: String): Nothing {
        setModeError(mode, message)
        error(message)
    }

    private fun clearModeError(mode: ChatMode) {
        modeErrors.value = modeErrors.value - mode
    }

    private fun emptyNodeSummary(): NodeSummaryUi {
        return NodeSummaryUi(
            displayName = settings.displayName,
            nodeId = settings.numericNodeId,
            platform = "Android",
            appVersion = "1.6.2-debug",
            transportStatus = appContext.getString(R.string.node_mesh_disabled_status),
            connectionDiagnostic = appContext.getString(R.string.node_connection_diagnostic_waiting),
            meshEnabled = settings.meshEnabled,
            internetAvailable = false,
            directNeighbors = 0,
            peersInRange = 0,
            bufferMessages = 0,
            unreadMessages = 0,
        )
    }

    /**
     * All three modes start with sending disabled until live state replaces these placeholders.
     */
    private fun emptyChatContexts(): Map<ChatMode, ChatContextUi> {
        return mapOf(
            ChatMode.DIRECT to ChatContextUi(
                mode = ChatMode.DIRECT,
                title = appContext.getString(R.string.chat_direct_title),
                description = appContext.getString(R.string.chat_direct_waiting),
                routeLabel = appContext.getString(R.string.chat_route_one_hop),
                emptyTitle = appContext.getString(R.string.chat_select_direct_node),
                sendAvailable = false,
            ),
            ChatMode.PASSIVE to ChatContextUi(
                mode = ChatMode.PASSIVE,
                title = appContext.getString(R.string.chat_passive_title),
                description = appContext.getString(R.string.chat_passive_waiting),
                routeLabel = appContext.getString(R.string.chat_route_store_forward),
                emptyTitle = appContext.getString(R.string.chat_select_mesh_node),
                sendAvailable = false,
            ),
            ChatMode.SERVER to ChatContextUi(
                mode = ChatMode.SERVER,
                title = appContext.getString(R.string.chat_server_title),
                description = appContext.getString(R.string.chat_server_waiting),
                routeLabel = appContext.getString(R.string.chat_route_gateway),
                emptyTitle = appContext.getString(R.string.chat_waiting_gateway),
                sendAvailable = false,
            ),
        )
    }

    /**
     * Every mode has a key, so lookups by mode never miss before data arrives.
     */
    private fun emptyMessages(): Map<ChatMode, List<MessageUi>> = ChatMode.entries.associateWith { emptyList() }

    private fun AutomaticGatewayState.toUi(engineRunning: Boolean): GatewayUi {
        return GatewayUi(
            supported = true,
            meshEnabled = meshEnabled,
            internetAvailable = validatedInternet,
            serverEnabled = enabled,
            serverHealthy = serverReachable,
            advertisementId = gatewayLeaseId,
            expiresAtMillis = gatewayLeaseExpiresAtMillis,
            endpoint = endpoint,
            engineRunning = enabled && engineRunning,
        )
    }

    private fun BatterySessionEnergyState.toUi(): BatteryEnergyUi {
        return BatteryEnergyUi(
            dischargedMilliampHours = dischargedMilliampHours.takeIf { hasMeasurement },
            dischargedBatteryPercent = dischargedBatteryPercent.takeIf { hasBatteryPercentMeasurement },
            sessionActive = sessionActive,
            phase = when (phase) {
                // An exhaustive when, so a new BatteryEnergyPhase fails to compile until it is
                // mapped.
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

    private fun LastKnownLocationState.toUi(): LocationTelemetryUi {
        val location = sample
        val age = location?.let {
            // android.text.format.DateFormat follows the device's 12/24-hour setting.
            DateFormat.getTimeFormat(appContext).format(Date(it.observedAtMillis))
        }
        val detailText = location?.let {
            "ตำแหน่งล่าสุด $age${it.accuracyMeters?.let { accuracy -> " · ±${accuracy.toInt()} ม." }.orEmpty()}"
        } ?: "ยังไม่มีพิกัดที่พร้อมส่ง"
        return LocationTelemetryUi(
            permissionGranted = permissionGranted,
            systemEnabled = locationEnabled,
            hasLocation = location != null,
            detail = detail,
            freshnessLabel = detailText,
        )
    }

    /**
     * Null, "" and "  " become null, and " a " becomes "a".
     */
    private fun String?.normalizedOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Core and UI ChatMode are separate enums. Both mappings are exhaustive, so a new entry on
     * either side must be mapped here.
     */
    private fun org.alvora.app.core.model.ChatMode.toUi(): ChatMode = when (this) {
        org.alvora.app.core.model.ChatMode.DIRECT -> ChatMode.DIRECT
        org.alvora.app.core.model.ChatMode.PASSIVE -> ChatMode.PASSIVE
        org.alvora.app.core.model.ChatMode.SERVER -> ChatMode.SERVER
    }

    private fun ChatMode.toCore(): org.alvora.app.core.model.ChatMode = when (this) {
        ChatMode.DIRECT -> org.alvora.app.core.model.ChatMode.DIRECT
        ChatMode.PASSIVE -> org.alvora.app.core.model.ChatMode.PASSIVE
        ChatMode.SERVER -> org.alvora.app.core.model.ChatMode.SERVER
    }

    private data class CachedDecode(
        val message: MeshMessage?,
        val failed: Boolean,
    )

    private companion object {
        /**
         * 30 000 ms.
         */
        val DEVICE_REFRESH_MILLIS = TimeUnit.SECONDS.toMillis(30)
        /**
         * 250 ms; the conversion from milliseconds to milliseconds leaves the value unchanged.
         */
        val STORE_CHANGE_DEBOUNCE_MILLIS = TimeUnit.MILLISECONDS.toMillis(250)
        val UNREAD_DESTINATION_STATES = setOf(
            BundleState.DESTINATION_STORED,
            BundleState.DELIVERED,
        )
    }
    private data class DeliveryPresentation(
        val label: String,
        val stage: DeliveryStage,
    )

    // Like runCatching, but lets coroutine cancellation propagate.
    private suspend fun <T> suspendResult(block: () -> T): Result<T> = try {
        /**
         * The block is not suspending, so cancellation can only surface as an exception it throws.
         */
        Result.success(block())
    } catch (cancelled: CancellationException) {
        // java.util.concurrent.CancellationException is the type kotlinx.coroutines uses for
        // cancellation on the JVM, so this rethrows coroutine cancellation.
        throw cancelled
    } catch (failure: Throwable) {
        Result.failure(failure)
    }
}
