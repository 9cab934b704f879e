/*
 * Identifies the setup, group and request that a recovery callback belongs to.
 */
package org.alvora.app.core.transport.wifidirect

internal data class WifiDirectRecoveryToken(
    val setupGeneration: Long,
    val groupGeneration: Long,
    val requestId: Long,
)
