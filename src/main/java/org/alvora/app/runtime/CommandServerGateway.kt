package org.alvora.app.runtime

import org.alvora.app.core.gateway.CommandServerClient
import org.alvora.app.core.mesh.GatewayPushResult

/**
 * Null or blank messages fall back to the exception class name.
 */
private fun Throwable.safeMessage(): String =
    message?.takeIf { it.isNotBlank() } ?: this::class.java.simpleName

/**
 * Each client result maps to the same-named mesh result, keeping its field.
 */
private fun CommandServerClient.SendResult.toGatewayPushResult(): GatewayPushResult =
    when (this) {
        is CommandServerClient.SendResult.Accepted -> GatewayPushResult.Accepted(delivered = delivered)
        is CommandServerClient.SendResult.Retryable -> GatewayPushResult.Retryable(detail = detail)
        is CommandServerClient.SendResult.Rejected -> GatewayPushResult.Rejected(detail = detail)
    }
