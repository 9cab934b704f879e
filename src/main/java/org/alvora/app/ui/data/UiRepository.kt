/*
 * Defines the contract between UI screens and the app runtime: screens collect state from the
 * StateFlow properties and issue commands through suspend functions. Most commands return
 * Result<Unit>, so failures come back as values the caller must check. markMessagesRead and
 * refreshDeviceState return nothing, so callers get no success signal from them.
 */
package org.alvora.app.ui.data

import kotlinx.coroutines.flow.StateFlow
import org.alvora.app.ui.model.BatteryEnergyUi
import org.alvora.app.ui.model.CapabilityUi
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.GatewayUi
import org.alvora.app.ui.model.LocationTelemetryUi
import org.alvora.app.ui.model.MessageUi
import org.alvora.app.ui.model.NodeSummaryUi
import org.alvora.app.ui.model.NodeUi

interface UiRepository {
    val nodeSummary: StateFlow<NodeSummaryUi>
    val capabilities: StateFlow<List<CapabilityUi>>
    val nodes: StateFlow<List<NodeUi>>
    /**
     * Messages are grouped by ChatMode, so each chat screen reads its own list by key.
     */
    val messages: StateFlow<Map<ChatMode, List<MessageUi>>>
    val gateway: StateFlow<GatewayUi>
    val locationTelemetry: StateFlow<LocationTelemetryUi>
    val chatContexts: StateFlow<Map<ChatMode, ChatContextUi>>
    val batteryEnergy: StateFlow<BatteryEnergyUi>

    suspend fun updateNodeName(name: String): Result<Unit>
    suspend fun selectDestination(mode: ChatMode, nodeId: String?): Result<Unit>
    suspend fun sendMessage(mode: ChatMode, text: String): Result<Unit>
    suspend fun sendSos(message: String): Result<Unit>
    /**
     * Only name is required; quantity, unit and note are all nullable.
     */
    suspend fun sendResource(name: String, quantity: Double?, unit: String?, note: String?): Result<Unit>
    suspend fun sendWaterLevel(levelCentimeters: Double, note: String?): Result<Unit>
    suspend fun startMesh(): Result<Unit>
    suspend fun stopMesh(): Result<Unit>
    suspend fun reportLatestLocation(): Result<Unit>
    suspend fun markMessagesRead(mode: ChatMode, messageIds: Set<String>)
    suspend fun refreshDeviceState()
}
