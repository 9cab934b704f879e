/*
 * Reads radios, permissions, connectivity, storage and battery from Android system services and
 * turns them into either a list of capability rows for the user or a JSON capability document for
 * the mesh. snapshot gathers every probe in one pass, passes each row through capability() for
 * localized title, detail and status text, and derives one runtime capability from Wi-Fi Direct
 * readiness and notification access. meshCapabilitiesJson evaluates Wi-Fi Direct again, takes the
 * runtime capability from a snapshot call, and merges in the fields built by
 * gatewayCapabilityFields. Probes that can throw are wrapped in runCatching and fall back to false
 * or null, and nothing is cached, so each call queries the system again.
 */
package org.alvora.app.runtime

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import org.alvora.app.R
import org.alvora.app.core.gateway.RuntimeCapability
import org.alvora.app.core.transport.wifidirect.WifiDirectCapabilityPolicy
import org.alvora.app.ui.model.CapabilityKind
import org.alvora.app.ui.model.CapabilityState
import org.alvora.app.ui.model.CapabilityUi
import org.json.JSONObject

class DeviceCapabilityProbe(context: Context) {
    /**
     * Only the application context is kept, so a probe built from an Activity does not hold that
     * Activity alive.
     */
    private val appContext = context.applicationContext
    private val packageManager = appContext.packageManager

    /**
     * meshRunning and queuedBundles are not probed here; they are passed in and only shape the
     * mesh row and the storage detail text.
     */
    fun snapshot(
        meshRunning: Boolean,
        queuedBundles: Int,
    ): DeviceCapabilitySnapshot {
        val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivityManager?.activeNetwork
        // With no ConnectivityManager or no active network this stays null, which makes both
        // internetAvailable and cellularActive false.
        val capabilities = if (connectivityManager != null && activeNetwork != null) {
            connectivityManager.getNetworkCapabilities(activeNetwork)
        } else {
            null
        }
        // Requires the system's validation check, so a network that is connected but not
        // validated, such as one behind a captive portal, counts as offline.
        val internetAvailable = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
        val cellularActive = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
        val wifiManager = appContext.getSystemService(WifiManager::class.java)
        // Comparing with true turns a missing WifiManager into false instead of null.
        val wifiEnabled = wifiManager?.isWifiEnabled == true
        val wifiHardwareSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
        val wifiDirectHardwareSupported =
            packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
        val locationServicesEnabled = runCatching {
            appContext.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
        }.getOrDefault(false)
        // Which permission Wi-Fi Direct needs depends on the SDK level and is decided by the
        // policy; only its androidPermission string is checked here.
        val wifiDirectRequiredPermission =
            WifiDirectCapabilityPolicy.requiredRuntimePermission(Build.VERSION.SDK_INT)
        val wifiDirectRuntimePermissionGranted =
            hasPermission(wifiDirectRequiredPermission.androidPermission)
        // The policy folds all six inputs into a single State; both when blocks in the Wi-Fi
        // Direct row below cover every State value.
        val wifiDirectState = WifiDirectCapabilityPolicy.evaluate(
            WifiDirectCapabilityPolicy.Inputs(
                sdkInt = Build.VERSION.SDK_INT,
                wifiSupported = wifiHardwareSupported,
                wifiDirectSupported = wifiDirectHardwareSupported,
                runtimePermissionGranted = wifiDirectRuntimePermissionGranted,
                wifiEnabled = wifiEnabled,
                locationServicesEnabled = locationServicesEnabled,
            ),
        )
        val wifiDirectReady = wifiDirectState == WifiDirectCapabilityPolicy.State.READY
        val telephonyHardwareSupported =
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        // SIM state is read only when the telephony feature exists; a missing manager or a thrown
        // exception both give false.
        val simReady = if (telephonyHardwareSupported) {
            runCatching {
                val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
                telephonyManager?.simState == TelephonyManager.SIM_STATE_READY
            }.getOrDefault(false)
        } else {
            false
        }
        val bleHardwareSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so on older versions
        // it counts as granted.
        val blePermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
        // Adapter state is read only when the hardware exists and the permission is granted;
        // otherwise this is false, and the BLE row checks those two cases first so it can tell
        // them apart.
        val bleEnabled = if (bleHardwareSupported && blePermissionGranted) {
            runCatching {
                appContext.getSystemService(BluetoothManager::class.java)
                    ?.adapter
                    ?.isEnabled == true
            }.getOrDefault(false)
        } else {
            false
        }
        val gpsHardwareSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
        // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU); below that it counts as
        // granted.
        val notificationPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        // Comparing with false means a missing NotificationManager counts as enabled, unlike the
        // other probes, which default to false.
        val notificationsEnabled = appContext.getSystemService(NotificationManager::class.java)
            ?.areNotificationsEnabled() != false

        val dataDirectory = Environment.getDataDirectory()
        // This raw byte count goes into the snapshot; the storage row shows it divided by
        // 1,048,576, so 5,000,000,000 bytes reads as 4768, and that row is always READY.
        val availableBytes = StatFs(dataDirectory.absolutePath).availableBytes
        val batteryManager = appContext.getSystemService(BatteryManager::class.java)
        // Out-of-range readings are clamped, for example -5 becomes 0 and 120 becomes 100, and a
        // missing BatteryManager gives 0.
        val batteryPercent = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.coerceIn(0, 100)
            ?: 0
        val batteryStatus = runCatching {
            // Registering a null receiver for this sticky broadcast returns the last battery
            // intent without subscribing; a status of -1, or none at all, becomes null.
            appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                ?.takeIf { it >= 0 }
        }.getOrNull()
        // FULL counts as charging along with CHARGING; an unknown status keeps this null instead
        // of guessing false.
        val charging = batteryStatus?.let {
            it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL
        }
        // Order matters: if Wi-Fi Direct is not ready the result is UNAVAILABLE whatever the
        // notification state; if it is ready but notifications are blocked, the result is
        // BACKGROUND_LIMITED.
        val runtimeCapability = when {
            !wifiDirectReady -> RuntimeCapability.UNAVAILABLE
            !notificationPermissionGranted || !notificationsEnabled -> RuntimeCapability.BACKGROUND_LIMITED
            else -> RuntimeCapability.RELAY_READY
        }

        // Hardware and control capability inventory shown to the user.
        val items = listOf(
            capability(
                kind = CapabilityKind.MOBILE,
                titleRes = R.string.cap_mobile_title,
                detailRes = when {
                    // cellularActive only changes the detail text; the state is READY whenever a
                    // SIM is ready, and LIMITED with telephony but no ready SIM.
                    !telephonyHardwareSupported -> R.string.cap_mobile_unsupported
                    simReady && cellularActive -> R.string.cap_mobile_active
                    simReady -> R.string.cap_mobile_ready
                    else -> R.string.cap_mobile_no_sim
                },
                state = when {
                    !telephonyHardwareSupported -> CapabilityState.NOT_SUPPORTED
                    simReady -> CapabilityState.READY
                    else -> CapabilityState.LIMITED
                },
            ),
            capability(
                kind = CapabilityKind.INTERNET,
                titleRes = R.string.cap_internet_title,
                detailRes = if (internetAvailable) {
                    R.string.cap_internet_validated
                } else {
                    R.string.cap_internet_offline
                },
                state = if (internetAvailable) CapabilityState.READY else CapabilityState.LIMITED,
            ),
            capability(
                kind = CapabilityKind.WIFI,
                titleRes = R.string.cap_wifi_title,
                detailRes = if (wifiEnabled) R.string.cap_wifi_enabled else R.string.cap_wifi_disabled,
                state = if (wifiEnabled) CapabilityState.READY else CapabilityState.ACTION_NEEDED,
            ),
            capability(
                kind = CapabilityKind.DIRECT_WIFI,
                titleRes = R.string.cap_direct_wifi_title,
                detailRes = when (wifiDirectState) {
                    // Each policy state gets its own detail string; because this is an exhaustive
                    // when over the enum, adding a state fails compilation until it is mapped
                    // here.
                    WifiDirectCapabilityPolicy.State.NO_WIFI_HARDWARE ->
                        R.string.cap_direct_wifi_no_radio

                    WifiDirectCapabilityPolicy.State.WIFI_DIRECT_UNSUPPORTED ->
                        R.string.cap_direct_wifi_p2p_unsupported

                    WifiDirectCapabilityPolicy.State.RUNTIME_PERMISSION_MISSING ->
                        R.string.cap_direct_wifi_permission

                    WifiDirectCapabilityPolicy.State.WIFI_DISABLED ->
                        R.string.cap_direct_wifi_wifi_off

                    WifiDirectCapabilityPolicy.State.LOCATION_SERVICES_DISABLED ->
                        R.string.cap_direct_wifi_location_required

                    WifiDirectCapabilityPolicy.State.READY -> R.string.cap_direct_wifi_ready
                },
                state = when (wifiDirectState) {
                    WifiDirectCapabilityPolicy.State.READY -> CapabilityState.READY

                    // States the user can resolve in settings become ACTION_NEEDED, while missing
                    // hardware becomes NOT_SUPPORTED.
                    WifiDirectCapabilityPolicy.State.RUNTIME_PERMISSION_MISSING,
                    WifiDirectCapabilityPolicy.State.WIFI_DISABLED,
                    WifiDirectCapabilityPolicy.State.LOCATION_SERVICES_DISABLED,
                    -> CapabilityState.ACTION_NEEDED

                    WifiDirectCapabilityPolicy.State.NO_WIFI_HARDWARE,
                    WifiDirectCapabilityPolicy.State.WIFI_DIRECT_UNSUPPORTED,
                    -> CapabilityState.NOT_SUPPORTED
                },
            ),
            capability(
                kind = CapabilityKind.BLE,
                titleRes = R.string.cap_ble_title,
                detailRes = when {
                    // A missing Bluetooth permission shows its own detail text, but its state is
                    // LIMITED, the same as a disabled adapter, not ACTION_NEEDED.
                    !bleHardwareSupported -> R.string.cap_ble_unsupported
                    !blePermissionGranted -> R.string.cap_ble_permission
                    bleEnabled -> R.string.cap_ble_enabled
                    else -> R.string.cap_ble_disabled
                },
                state = when {
                    !bleHardwareSupported -> CapabilityState.NOT_SUPPORTED
                    !blePermissionGranted -> CapabilityState.LIMITED
                    bleEnabled -> CapabilityState.READY
                    else -> CapabilityState.LIMITED
                },
            ),
            capability(
                kind = CapabilityKind.GPS,
                titleRes = R.string.cap_gps_title,
                detailRes = when {
                    // Enabled means the system location toggle is on; no GPS-specific provider is
                    // checked beyond the hardware feature.
                    !gpsHardwareSupported -> R.string.cap_gps_unsupported
                    locationServicesEnabled -> R.string.cap_gps_enabled
                    else -> R.string.cap_gps_disabled
                },
                state = when {
                    !gpsHardwareSupported -> CapabilityState.NOT_SUPPORTED
                    locationServicesEnabled -> CapabilityState.READY
                    else -> CapabilityState.LIMITED
                },
            ),
            CapabilityUi(
                kind = CapabilityKind.PERMISSION,
                title = appContext.getString(R.string.cap_permission_title),
                detail = appContext.getString(
                    if (notificationPermissionGranted && notificationsEnabled) {
                        // This row calls CapabilityUi directly instead of capability(), and the
                        // same condition picks its detail, label and state, so the status label
                        // can only be ready or action needed.
                        R.string.cap_permission_ready
                    } else {
                        R.string.cap_permission_needed
                    },
                ),
                statusLabel = appContext.getString(
                    if (notificationPermissionGranted && notificationsEnabled) {
                        R.string.status_ready
                    } else {
                        R.string.status_action_needed
                    },
                ),
                state = if (notificationPermissionGranted && notificationsEnabled) {
                    CapabilityState.READY
                } else {
                    CapabilityState.ACTION_NEEDED
                },
            ),
            CapabilityUi(
                kind = CapabilityKind.STORAGE,
                title = appContext.getString(R.string.cap_storage_title),
                detail = appContext.getString(
                    R.string.cap_storage_detail,
                    availableBytes / 1_048_576L,
                    queuedBundles,
                ),
                statusLabel = appContext.getString(R.string.status_ready),
                state = CapabilityState.READY,
            ),
            capability(
                kind = CapabilityKind.MESH_RUNTIME,
                titleRes = R.string.cap_mesh_title,
                detailRes = if (meshRunning) R.string.cap_mesh_running else R.string.cap_mesh_stopped,
                state = if (meshRunning) CapabilityState.READY else CapabilityState.ACTION_NEEDED,
            ),
        )

        // charging may be null. freeStorageBytes is the raw byte count, not MiB.
        return DeviceCapabilitySnapshot(
            capabilities = items,
            batteryPercent = batteryPercent,
            charging = charging,
            deviceLabel = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            freeStorageBytes = availableBytes,
            validatedInternet = internetAvailable,
            directWifiOperational = wifiDirectReady,
            runtimeCapability = runtimeCapability,
        )
    }

    /**
     * Builds the mesh capability JSON: Wi-Fi Direct readiness, radio features, the runtime
     * capability and the gateway fields.
     */
    internal fun meshCapabilitiesJson(
        gatewayState: GatewayReachabilityState?,
        meshRunning: Boolean = true,
        nowMillis: Long = System.currentTimeMillis(),
    ): String {
        // Repeats the Wi-Fi Direct evaluation from snapshot with the same inputs, so both paths
        // report the same state for the same device conditions.
        val wifiManager = appContext.getSystemService(WifiManager::class.java)
        val wifiHardwareSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
        val wifiDirectHardwareSupported =
            packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
        val wifiEnabled = wifiManager?.isWifiEnabled == true
        val locationServicesEnabled = runCatching {
            appContext.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
        }.getOrDefault(false)
        val wifiDirectState = WifiDirectCapabilityPolicy.evaluate(
            WifiDirectCapabilityPolicy.Inputs(
                sdkInt = Build.VERSION.SDK_INT,
                wifiSupported = wifiHardwareSupported,
                wifiDirectSupported = wifiDirectHardwareSupported,
                runtimePermissionGranted = hasPermission(
                    WifiDirectCapabilityPolicy.requiredRuntimePermission(Build.VERSION.SDK_INT)
                        .androidPermission,
                ),
                wifiEnabled = wifiEnabled,
                locationServicesEnabled = locationServicesEnabled,
            ),
        )
        // A full snapshot is built only for its runtimeCapability, and its rows and string lookups
        // are thrown away; queuedBundles is 0 because that value only feeds the storage text.
        val runtimeCapability = snapshot(
            meshRunning = meshRunning,
            queuedBundles = 0,
        ).runtimeCapability
        // wifiDirect is the hardware feature, while both operational keys carry the READY result;
        // ble and gps report hardware features only, not whether they are switched on.
        val json = JSONObject()
            .put("schema", 2)
            .put("wifiDirect", wifiDirectHardwareSupported)
            .put("wifiDirect24GhzRequired", true)
            .put(
                "wifiDirectOperational",
                wifiDirectState == WifiDirectCapabilityPolicy.State.READY,
            )
            .put(
                "strictDirectRadioOperational",
                wifiDirectState == WifiDirectCapabilityPolicy.State.READY,
            )
            .put("wifiEnabled", wifiEnabled)
            .put("locationServicesEnabled", locationServicesEnabled)
            .put("transportPreference", "wifi-direct-p2p-2g4-orchestrator-v1")
            .put(
                "ble",
                packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE),
            )
            .put(
                "gps",
                packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS),
            )
            .put("runtimeCapability", runtimeCapability.wireValue)
        // Gateway keys are copied in last; none of their names match the keys above, so nothing
        // already set is replaced.
        val gatewayFields = gatewayCapabilityFields(gatewayState, nowMillis)
        gatewayFields.keys().forEach { key ->
            json.put(key, gatewayFields.get(key))
        }
        return json.toString()
    }

    /**
     * The status label is chosen from the state, so a row's label always matches its state; the
     * when covers every CapabilityState value.
     */
    private fun capability(
        kind: CapabilityKind,
        titleRes: Int,
        detailRes: Int,
        state: CapabilityState,
    ): CapabilityUi =
        CapabilityUi(
            kind = kind,
            title = appContext.getString(titleRes),
            detail = appContext.getString(detailRes),
            statusLabel = appContext.getString(
                when (state) {
                    CapabilityState.READY -> R.string.status_ready
                    CapabilityState.ACTION_NEEDED -> R.string.status_action_needed
                    CapabilityState.LIMITED -> R.string.status_limited
                    CapabilityState.NOT_SUPPORTED -> R.string.status_not_supported
                },
            ),
            state = state,
        )

    /**
     * Compares with PERMISSION_GRANTED, so any other result, including denial, counts as not
     * granted.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
}
