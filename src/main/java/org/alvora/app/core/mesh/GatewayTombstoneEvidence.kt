/*
 * Pairs an incident with a terminal server-mode receipt and its retention deadline, checked on
 * construction.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt

data class GatewayTombstoneEvidence(
    val incidentId: String,
    val receipt: DeliveryReceipt,
    val retainUntilMillis: Long,
) {
    init {
        require(CANONICAL_UUID.matches(incidentId))
        require(receipt.originalMode == ChatMode.SERVER)
        require(receipt.isTerminalEvidence)
        require(receipt.issuerId.value == "command-server")
        // Retention must end strictly after the receipt timestamp; equal values throw
        // IllegalArgumentException.
        require(retainUntilMillis > receipt.timestampMillis)
    }
}
