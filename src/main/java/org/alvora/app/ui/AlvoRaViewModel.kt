/*
 * Exposes the repository's state flows to the UI unchanged and turns UI actions into repository
 * calls. Some calls run in viewModelScope without waiting; others are suspend functions that hand
 * the repository's Result back to the caller. Most failures are turned into a user-facing message
 * and emitted as UiEvent.Error on one shared event flow, and a successful rename emits
 * NodeNameChanged. The repository is taken from UiRepositoryProvider when the view model is built,
 * so the view model holds no state of its own beyond that event stream.
 */
package org.alvora.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.data.UiRepositoryProvider
import org.alvora.app.ui.model.BatteryEnergyUi
import org.alvora.app.ui.model.CapabilityUi
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.GatewayUi
import org.alvora.app.ui.model.LocationTelemetryUi
import org.alvora.app.ui.model.MessageUi
import org.alvora.app.ui.model.NodeSummaryUi
import org.alvora.app.ui.model.NodeUi

class AlvoRaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Fetched once per view model instance, and every flow below is the repository's own object,
     * so their values and lifetime belong to the repository.
     */
    private val repository: UiRepository = UiRepositoryProvider.get()

    val nodeSummary: StateFlow<NodeSummaryUi> = repository.nodeSummary
    val capabilities: StateFlow<List<CapabilityUi>> = repository.capabilities
    val chatContexts: StateFlow<Map<ChatMode, ChatContextUi>> = repository.chatContexts
    val messages: StateFlow<Map<ChatMode, List<MessageUi>>> = repository.messages
    val nodes: StateFlow<List<NodeUi>> = repository.nodes
    val gateway: StateFlow<GatewayUi> = repository.gateway
    val batteryEnergy: StateFlow<BatteryEnergyUi> = repository.batteryEnergy
    val locationTelemetry: StateFlow<LocationTelemetryUi> = repository.locationTelemetry

    /**
     * extraBufferCapacity of 8 lets emit return without suspending while up to eight events wait
     * for slow collectors; with no replay, events emitted while nobody collects are not kept.
     */
    private val mutableEvents = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<UiEvent> = mutableEvents.asSharedFlow()

    sealed interface UiEvent {
        data class Error(val message: String) : UiEvent
        data object NodeNameChanged : UiEvent
    }

    /**
     * Any outcome of the refresh is ignored here, and no event is published on success or failure.
     */
    fun refreshDeviceState() {
        viewModelScope.launch {
            repository.refreshDeviceState()
        }
    }

    fun startMesh() {
        viewModelScope.launch {
            repository.startMesh().onFailure { error ->
                mutableEvents.emit(UiEvent.Error(error.userMessage()))
            }
        }
    }

    fun stopMesh() {
        viewModelScope.launch {
            repository.stopMesh().onFailure { error ->
                mutableEvents.emit(UiEvent.Error(error.userMessage()))
            }
        }
    }

    fun updateNodeName(name: String) {
        viewModelScope.launch {
            repository.updateNodeName(name)
                .onSuccess { mutableEvents.emit(UiEvent.NodeNameChanged) }
                .onFailure { error -> mutableEvents.emit(UiEvent.Error(error.userMessage())) }
        }
    }

    /**
     * Blank or whitespace-only text fails locally with IllegalArgumentException and emits no
     * event, so the caller must surface that error itself; otherwise the trimmed text is sent, for
     * example "  hi " becomes "hi".
     */
    suspend fun sendMessage(mode: ChatMode, text: String): Result<Unit> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return Result.failure(IllegalArgumentException("Message must not be empty"))
        }
        return repository.sendMessage(mode, trimmed)
            .onFailure { error -> mutableEvents.emit(UiEvent.Error(error.userMessage())) }
    }

    /**
     * Like the three wrappers below, this returns the repository's Result to the caller while also
     * publishing any failure on the event flow.
     */
    suspend fun reportLatestLocation(): Result<Unit> {
        return repository.reportLatestLocation().publishFailure()
    }

    suspend fun sendSos(message: String): Result<Unit> {
        return repository.sendSos(message).publishFailure()
    }

    suspend fun sendWaterLevel(levelCentimeters: Double, note: String): Result<Unit> {
        return repository.sendWaterLevel(levelCentimeters, note).publishFailure()
    }

    suspend fun sendResource(name: String, quantity: Double?, unit: String, note: String): Result<Unit> {
        return repository.sendResource(name, quantity, unit, note).publishFailure()
    }

    /**
     * An empty set returns before any coroutine is launched, so the repository is not called.
     */
    fun markMessagesRead(mode: ChatMode, messageIds: Set<String>) {
        if (messageIds.isEmpty()) return
        viewModelScope.launch {
            repository.markMessagesRead(mode, messageIds)
        }
    }

    /**
     * A null nodeId is passed to the repository as is.
     */
    fun selectDestination(mode: ChatMode, nodeId: String?) {
        viewModelScope.launch {
            repository.selectDestination(mode, nodeId)
                .onFailure { error -> mutableEvents.emit(UiEvent.Error(error.userMessage())) }
        }
    }

    /**
     * onFailure is used only for its side effect and the same Result is returned, so success and
     * failure both reach the caller unchanged.
     */
    private suspend fun Result<Unit>.publishFailure(): Result<Unit> {
        onFailure { error -> mutableEvents.emit(UiEvent.Error(error.userMessage())) }
        return this
    }

    /**
     * A null, empty or blank exception message falls back to a fixed prompt text, so an Error
     * event never carries a blank message.
     */
    private fun Throwable.userMessage(): String {
        return message?.takeIf { it.isNotBlank() } ?: "ไม่สามารถดำเนินการได้ กรุณาลองอีกครั้ง"
    }
}
