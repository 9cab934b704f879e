package org.alvora.app.runtime

/**
 * Data class, so equality compares every field, including lease and endpoint.
 */
internal data class AutomaticGatewayState(
    val meshEnabled: Boolean,
    val validatedInternet: Boolean,
    val enabled: Boolean,
    val serverReachable: Boolean,
    val gatewayLeaseId: String?,
    val gatewayLeaseExpiresAtMillis: Long?,
    val endpoint: String,
)
