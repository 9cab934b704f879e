/*
 * Records a message whose receipt is terminal, copying the receipt's identity, stage, objective
 * and sequence so they can be read directly. Construction throws IllegalArgumentException unless
 * each copy matches the receipt and the retention deadline falls after the issue time.
 */
package org.alvora.app.core.gateway

data class ServerTombstone(
    val tombstoneId: String,
    val messageId: String,
    val incidentId: String,
    val payloadHash: String,
    val achievedStage: ServerEvidenceStage,
    val deliveryObjective: DeliveryObjective,
    val sequence: Long,
    val retainUntilSeconds: Long,
    val receipt: ServerReceipt,
) {
    init {
        // A tombstone must mirror its terminal receipt and outlive its issue time.
        require(tombstoneId == receipt.receiptId)
        require(messageId == receipt.subjectId)
        require(incidentId == receipt.incidentId)
        require(payloadHash == receipt.payloadHash)
        require(achievedStage == receipt.stage)
        require(deliveryObjective == receipt.deliveryObjective)
        require(sequence == receipt.sequence)
        require(receipt.terminal)
        require(retainUntilSeconds > receipt.issuedAtSeconds)
    }

    /**
     * Purge eligibility and binding checks come from the receipt itself, not from the copied
     * fields.
     */
    val safeToPurge: Boolean
        get() = receipt.safeToApply

    fun binds(
        expectedMessageId: String,
        expectedIncidentId: String,
        expectedPayloadHash: String,
    ): Boolean = receipt.binds(expectedMessageId, expectedIncidentId, expectedPayloadHash)
}
