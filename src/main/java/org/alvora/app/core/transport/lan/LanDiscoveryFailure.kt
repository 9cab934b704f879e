/*
 * Records the failed discovery step, an optional error code, recoverability and detail text.
 */
package org.alvora.app.core.transport.lan

data class LanDiscoveryFailure(
    val operation: LanDiscoveryOperation,
    val androidErrorCode: Int?,
    val recoverable: Boolean,
    val detail: String,
)
