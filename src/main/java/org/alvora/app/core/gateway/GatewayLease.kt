/*
 * Holds a signed gateway lease whose init rejects any field outside a fixed shape, leaving
 * isUsableAt to judge only by time.
 */
package org.alvora.app.core.gateway

import java.util.Base64

data class GatewayLease(
    val leaseId: String,
    val gatewayNodeId: String,
    val gatewayWireNodeId: String,
    val serverId: String,
    val issuedAtServerSeconds: Long,
    val expiresAtServerSeconds: Long,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val sequence: Long,
    val signatureAlgorithm: String,
    val signatureKeyId: String,
    val signatureValue: String,
) {
    init {
        require(LEASE_ID.matches(leaseId))
        requireNodePair(gatewayNodeId, gatewayWireNodeId)
        require(serverId == "alvora-control")
        // Both clocks must span exactly 90 seconds: the server seconds differ by 90 and the millis
        // differ by 90_000.
        require(issuedAtServerSeconds > 0L && expiresAtServerSeconds == issuedAtServerSeconds + 90L)
        require(issuedAtMillis > 0L && expiresAtMillis > issuedAtMillis)
        require(expiresAtMillis - issuedAtMillis == 90_000L)
        require(sequence >= 1L)
        require(signatureAlgorithm == "RS256")
        requireBoundedText(signatureKeyId, 1, 128, "signature key ID")
        require(signatureValue.length in 64..2048)
        // A Base64 decode failure becomes null and fails the check.
        require(runCatching { Base64.getDecoder().decode(signatureValue) }.getOrNull()?.isNotEmpty() == true)
    }

    /**
     * The window is half-open, so a lease issued at 1000 and expiring at 91000 is usable for
     * 1000..90999.
     */
    fun isUsableAt(nowMillis: Long): Boolean = nowMillis in issuedAtMillis until expiresAtMillis
}
