package org.alvora.app.core.transport.wifidirect

/**
 * Wi-Fi Direct user prerequisites cannot all be treated as permissions.
 *
 * "Location Services enabled" is a system-location setting separate from the
 * runtime permission; both are checked.
 */
object WifiDirectCapabilityPolicy {

    private const val ANDROID_13_API = 33

    data class Inputs(
        val sdkInt: Int,
        val wifiSupported: Boolean,
        val wifiDirectSupported: Boolean,
        val runtimePermissionGranted: Boolean,
        val wifiEnabled: Boolean,
        val locationServicesEnabled: Boolean,
    )

    enum class State {
        NO_WIFI_HARDWARE,
        WIFI_DIRECT_UNSUPPORTED,
        RUNTIME_PERMISSION_MISSING,
        WIFI_DISABLED,
        LOCATION_SERVICES_DISABLED,
        READY,
    }

    /**
     * These are the platform permission names passed to the runtime permission request.
     */
    enum class RuntimePermission(
        val androidPermission: String,
    ) {
        FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),
        NEARBY_WIFI_DEVICES("android.permission.NEARBY_WIFI_DEVICES"),
    }

    /**
     * The order matters because only the first failing prerequisite is reported. Example: missing
     * permission with Wi-Fi off gives RUNTIME_PERMISSION_MISSING.
     */
    fun evaluate(inputs: Inputs): State = when {
        !inputs.wifiSupported -> State.NO_WIFI_HARDWARE
        !inputs.wifiDirectSupported -> State.WIFI_DIRECT_UNSUPPORTED
        !inputs.runtimePermissionGranted -> State.RUNTIME_PERMISSION_MISSING
        !inputs.wifiEnabled -> State.WIFI_DISABLED
        !inputs.locationServicesEnabled -> State.LOCATION_SERVICES_DISABLED
        else -> State.READY
    }

    /**
     * From API 33 (Android 13) the nearby Wi-Fi permission replaces fine location. Example: sdkInt
     * 32 gives FINE_LOCATION, and 33 gives NEARBY_WIFI_DEVICES.
     */
    fun requiredRuntimePermission(sdkInt: Int): RuntimePermission =
        if (sdkInt >= ANDROID_13_API) {
            RuntimePermission.NEARBY_WIFI_DEVICES
        } else {
            RuntimePermission.FINE_LOCATION
        }

    /**
     * Location Services are required on every API level.
     */
    fun requiresLocationServices(sdkInt: Int): Boolean = true
}
