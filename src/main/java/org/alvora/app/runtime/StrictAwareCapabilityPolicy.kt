/*
 * Maps a set of device and runtime facts to one capability State and sorts each State by whether
 * the device can support the feature at all. Callers build Inputs, pass it to evaluate, then can
 * hand the resulting State to isStrictlySupported.
 */
package org.alvora.app.runtime

object StrictAwareCapabilityPolicy {

    private const val ANDROID_13_API = 33

    enum class State {
        READY,
        NO_WIFI_HARDWARE,
        ANDROID_TOO_OLD,
        WIFI_AWARE_UNSUPPORTED,
        CHANNEL_CONTROL_UNSUPPORTED,
        NEARBY_PERMISSION_MISSING,
        WIFI_DISABLED,
        WIFI_AWARE_TEMPORARILY_UNAVAILABLE,
    }

    data class Inputs(
        val sdkInt: Int,
        val wifiSupported: Boolean,
        val awareSupported: Boolean,
        val channelControlSupported: Boolean,
        val nearbyPermissionGranted: Boolean,
        val wifiEnabled: Boolean,
        val awareAvailable: Boolean,
    )

    /**
     * Checks run in a fixed order and the first failing one decides. For example, sdkInt 30 on a
     * device with Wi-Fi hardware gives ANDROID_TOO_OLD even if awareAvailable is also false.
     */
    fun evaluate(input: Inputs): State = when {
        !input.wifiSupported -> State.NO_WIFI_HARDWARE
        input.sdkInt < ANDROID_13_API -> State.ANDROID_TOO_OLD
        !input.awareSupported -> State.WIFI_AWARE_UNSUPPORTED
        !input.channelControlSupported -> State.CHANNEL_CONTROL_UNSUPPORTED
        !input.nearbyPermissionGranted -> State.NEARBY_PERMISSION_MISSING
        !input.wifiEnabled -> State.WIFI_DISABLED
        !input.awareAvailable -> State.WIFI_AWARE_TEMPORARILY_UNAVAILABLE
        else -> State.READY
    }

    /**
     * The when covers every State with no else, so a new enum value forces a decision here. The
     * true group is READY plus the three states checked after channel control; the false group is
     * the four earlier hardware and OS checks.
     */
    fun isStrictlySupported(state: State): Boolean = when (state) {
        State.READY,
        State.NEARBY_PERMISSION_MISSING,
        State.WIFI_DISABLED,
        State.WIFI_AWARE_TEMPORARILY_UNAVAILABLE,
            -> true
        State.NO_WIFI_HARDWARE,
        State.ANDROID_TOO_OLD,
        State.WIFI_AWARE_UNSUPPORTED,
        State.CHANNEL_CONTROL_UNSUPPORTED,
            -> false
    }
}
