/*
 * Carries a startup failure's machine-readable code and user-facing explanation text.
 */
package org.alvora.app.core.transport.wifidirect

internal data class WifiDirectStartupFailure(
    val code: String,
    val detail: String,
)
