package org.alvora.app.runtime

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.CapabilityUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.NodeUi

class RuntimeUiRepository(
    context: Context,
    private val settings: AppSettings,
    private val capabilityProbe: DeviceCapabilityProbe,
    private val store: AlvoRaStore,
    private val runtime: RuntimeGraph,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : UiRepository,
    AutoCloseable {
    // The application context is kept so this long-lived repository never holds on to an Activity.
    private val appContext = requireNotNull(context.applicationContext)
    private val repositoryJob = SupervisorJob()
    // SupervisorJob keeps one failing collector or refresh from cancelling the other coroutines
    // launched in this scope.
    private val scope = CoroutineScope(repositoryJob + Dispatchers.Default + CoroutineName("AlvoRaUiRepository"))
    private val refreshMutex = Mutex()
    private val modeErrors = MutableStateFlow<Map<ChatMode, String>>(emptyMap())

    // Access-ordered map that evicts the least recently used entry once it grows past DECODE_CACHE_SIZE.
    private val decodedMessageCache =
        object : LinkedHashMap<String, MeshMessage?>(DECODE_CACHE_SIZE, 0.75f, true) {
            // Eviction runs after each insert, so the cache never holds more than 256 entries.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MeshMessage?>?): Boolean =
                size > DECODE_CACHE_SIZE
        }

    private val mutableNodeSummary = MutableStateFlow(emptyNodeSummary())
    override val nodeSummary = mutableNodeSummary.asStateFlow()

    private val mutableCapabilities = MutableStateFlow(emptyList<CapabilityUi>())
    override val capabilities = mutableCapabilities.asStateFlow()

    private val mutableChatContexts = MutableStateFlow(emptyChatContexts())
    override val chatContexts = mutableChatContexts.asStateFlow()

    private val mutableMessages = MutableStateFlow(emptyMessages())
    override val messages = mutableMessages.asStateFlow()

    private val mutableNodes = MutableStateFlow(emptyList<NodeUi>())
    override val nodes = mutableNodes.asStateFlow()

    // Seeded with engineRunning = false, so the UI has a value before any observer runs.
    private val mutableGateway =
        MutableStateFlow(runtime.automaticGatewayState.value.toUi(engineRunning = false))
    override val gateway = mutableGateway.asStateFlow()

    private val mutableBatteryEnergy =
        MutableStateFlow(runtime.batterySessionEnergyState.value.toUi())
    override val batteryEnergy = mutableBatteryEnergy.asStateFlow()

    private val mutableLocationTelemetry =
        MutableStateFlow(runtime.lastKnownLocationState.value.toUi())
    override val locationTelemetry = mutableLocationTelemetry.asStateFlow()

    init {
        observeRuntimeAndStore()
        observePeriodicDeviceState()
        // The session is ensured before the first refresh, and messages are loaded only when
        // something is already collecting them.
        scope.launch {
            runtime.ensureSession()
            refreshAll(includeMessages = hasMessageSubscribers())
        }
        scope.launch { runtime.lastKnownLocationState.collect { state -> mutableLocationTelemetry.value = state.toUi() } }
        scope.launch { runtime.batterySessionEnergyState.collect { state -> mutableBatteryEnergy.value = state.toUi() } }
    }

    override suspend fun refreshDeviceState() {
        runtime.refreshLastKnownLocation()
        if (settings.meshEnabled) {
            MeshRuntimeService.requestStart(appContext).onFailure { error ->
                val message = "ไม่สามารถเริ่ม Mesh runtime: ${error.safeMessage()}"
                // A single start failure replaces the whole map and sets the same message for
                // every chat mode.
                modeErrors.value = ChatMode.entries.associateWith { message }
            }
        }
        // Messages are skipped here; a device refresh only updates the other flows.
        refreshAll(includeMessages = false)
    }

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

    private companion object {
        const val DECODE_CACHE_SIZE = 256
        const val MAX_READ_RECEIPTS_PER_CALL = 100
        const val MESSAGE_LIMIT = 150
        /**
         * 30 seconds is 30,000 ms.
         */
        val DEVICE_REFRESH_MILLIS = TimeUnit.SECONDS.toMillis(30L)
        /**
         * Converting milliseconds to milliseconds leaves 250 unchanged.
         */
        val STORE_CHANGE_DEBOUNCE_MILLIS = TimeUnit.MILLISECONDS.toMillis(250L)
        val UNREAD_DESTINATION_STATES = setOf(BundleState.DESTINATION_STORED, BundleState.DELIVERED)
    }
}
