/*
 * Builds the failures reported when Wi-Fi Direct cannot start, pairing a stable code with
 * user-facing text. The location failure depends on SDK level and location state, while the
 * existing-group failure is unconditional.
 */
package org.alvora.app.core.transport.wifidirect

internal object WifiDirectStartupPolicy {
    const val LOCATION_SERVICES_DISABLED_CODE = "LOCATION_SERVICES_DISABLED"
    const val LOCATION_SERVICES_DISABLED_DETAIL =
        "Android requires Location services for Wi-Fi Direct discovery. Turn on Location in Android Settings, then start AlvoRa again."
    const val EXISTING_GROUP_ACTIVE_CODE = "P2P_GROUP_BUSY"
    const val EXISTING_GROUP_ACTIVE_DETAIL =
        "Another Wi-Fi Direct group is already active. AlvoRa did not remove it because no authenticated AlvoRa ownership could be proven. Disconnect it in Android Wi-Fi Direct settings, then start AlvoRa again."

    fun locationServicesFailure(
        sdkInt: Int,
        locationEnabled: Boolean?,
    ): WifiDirectStartupFailure? {
        // An unknown location state (null) counts as disabled, so only a confirmed true passes on
        // SDK levels that require location services.
        if (!WifiDirectCapabilityPolicy.requiresLocationServices(sdkInt) || locationEnabled == true) return null
        return WifiDirectStartupFailure(
            code = LOCATION_SERVICES_DISABLED_CODE,
            detail = LOCATION_SERVICES_DISABLED_DETAIL,
        )
    }

    /**
     * Always returns the same code and detail.
     */
    fun existingGroupFailure(): WifiDirectStartupFailure =
        WifiDirectStartupFailure(
            code = EXISTING_GROUP_ACTIVE_CODE,
            detail = EXISTING_GROUP_ACTIVE_DETAIL,
        )
}
