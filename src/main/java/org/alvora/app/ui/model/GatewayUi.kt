/*
 * Gateway status for the UI; lease id and expiry, in milliseconds, are nullable, while endpoint is
 * always a non-null string.
 */
package org.alvora.app.ui.model

data class GatewayUi(
    val automatic: Boolean,
    val meshEnabled: Boolean,
    val validatedInternet: Boolean,
    val enabled: Boolean,
    val serverReachable: Boolean,
    val gatewayLeaseId: String?,
    val gatewayLeaseExpiresAtMillis: Long?,
    val endpoint: String,
    val operational: Boolean,
)
