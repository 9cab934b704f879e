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
        require(receipt.isEvidenceBound())
        require(receipt.issuerId.value == "command-server")
    }
}
