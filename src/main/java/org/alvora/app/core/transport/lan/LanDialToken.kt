/*
 * Identifies one dial attempt; data-class equality requires all six fields to match.
 */
package org.alvora.app.core.transport.lan

data class LanDialToken(
    val discoveryEpoch: Long,
    val attemptId: Long,
    val peerId: String,
    val instanceId: String,
    val hostAddress: String,
    val port: Int,
)
