package org.alvora.app.runtime

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.core.gateway.TelemetryPayload
import org.alvora.app.ui.data.UiRepository
import org.alvora.app.ui.model.CapabilityKind
import org.alvora.app.ui.model.CapabilityUi

class RuntimeUiRepository(
    appContext: Context,
) : UiRepository, AutoCloseable {
    /**
     * Holding the application context keeps the repository from retaining an Activity.
     */
    private val appContext = appContext.applicationContext
    private val settings = AppSettings(this.appContext)
    private val runtime = RuntimeGraph(this.appContext, settings)
    private val capabilityProbe: DeviceCapabilityProbe = AndroidDeviceCapabilityProbe(this.appContext, settings)
    private val mutableCapabilities = MutableStateFlow<List<CapabilityUi>>(emptyList())

    // Cancellation is rethrown; any other failure is returned as Result.failure.
    override suspend fun sendSos(note: String): Result<Unit> = try {
        runtime.queueSos(note.trim()).getOrThrow()
        // Refresh runs only after queueing succeeded and skips messages.
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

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

    override suspend fun startMesh(): Result<Unit> = try {
        val capability = capabilityProbe.snapshot(false, 0)
        // Fails before any setting changes; the probed capabilities are published first so the UI
        // can show the Wi-Fi Direct detail, or the fixed message when none exists.
        if (!capability.directWifiOperational) {
            mutableCapabilities.value = capability.capabilities
            error(
                capability.capabilities
                    .firstOrNull { it.kind == CapabilityKind.DIRECT_WIFI }
                    ?.detail
                    ?: "Wi-Fi Direct 2.4 GHz is unavailable on this device",
            )
        }
        settings.setMeshEnabled(true)
        // A failed service start resets the mesh-enabled flag so settings never report a mesh that
        // is not running, then rethrows so the outer catch returns failure.
        runCatching {
            MeshRuntimeService.requestStart(appContext).getOrThrow()
        }.onFailure {
            settings.setMeshEnabled(false)
            throw it
        }
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    override suspend fun stopMesh(): Result<Unit> = try {
        // The flag is cleared first, so a failure later in the stop sequence still leaves the mesh
        // disabled.
        settings.setMeshEnabled(false)
        runtime.stopRuntime()
        MeshRuntimeService.requestStop(appContext).getOrThrow()
        refreshAll(includeMessages = false)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
