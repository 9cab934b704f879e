package org.alvora.app.core.mesh

import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt

data class GatewayReceiptEvidence(
    val incidentId: String,
    val receipt: DeliveryReceipt,
) {
    /**
     * Only server-mode, evidence-bound receipts issued by command-server, with a canonical UUID
     * incident ID, pass.
     */
    init {
        require(CANONICAL_UUID.matches(incidentId))
        require(receipt.originalMode == ChatMode.SERVER)
        require(receipt.isEvidenceBound)
        require(receipt.issuerId.value == "command-server")
    }
}

/** Lowercase canonical UUID text, as the control center writes incident and command ids. */
internal val CANONICAL_UUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
