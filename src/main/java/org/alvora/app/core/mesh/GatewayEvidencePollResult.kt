package org.alvora.app.core.mesh

data class GatewayEvidencePollResult(
    val receiptCursor: String,
    val receipts: List<GatewayReceiptEvidence>,
    val tombstoneCursor: String,
    val tombstones: List<GatewayTombstoneEvidence>,
) {
    /**
     * Both cursors must be well formed even when a list is empty; each poll carries at most 24
     * receipts and 24 tombstones.
     */
    init {
        require(EVIDENCE_CURSOR.matches(receiptCursor))
        require(EVIDENCE_CURSOR.matches(tombstoneCursor))
        require(receipts.size <= 24)
        require(tombstones.size <= 24)
    }
}

/** A non-negative decimal cursor without leading zeros, as the store keeps runtime cursors. */
internal val EVIDENCE_CURSOR = Regex("(?:0|[1-9][0-9]{0,18})")
