package org.alvora.app.runtime

internal object AutomaticGatewayPolicy {
    const val CONTROL_CENTER_BASE_URL = "http://203.0.113.10/flood.php/"
    private const val SWITCH_DEBOUNCE_MILLIS = 2_500L

    /**
     * Internet counts only when the network also reports it validated.
     */
    fun hasValidatedInternet(hasInternet: Boolean, isValidated: Boolean): Boolean =
        hasInternet && isValidated

    /**
     * The gateway needs both mesh activation and validated internet.
     */
    fun shouldEnable(meshEnabled: Boolean, validatedInternet: Boolean): Boolean =
        meshEnabled && validatedInternet

    fun switchDebounceMillis(): Long = SWITCH_DEBOUNCE_MILLIS
}
