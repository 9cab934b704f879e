package org.alvora.app.core.model

import java.util.UUID

/**
 * Canonical receipt; reporter name is bounded by its UTF-8 encoded size.
 *
 * Receipts without [payloadHash] remain legacy stage observations. A payload hash plus a non-zero
 * [issuerSequence] binds the stage to immutable message evidence.
 */
data class DeliveryReceipt(
    val originalMessageId: UUID,
    val originalMode: ChatMode,
    val stage: AckStage,
    val reporterId: NodeId,
    val reporterName: String,
    val timestampMillis: Long,
    val payloadHash: String? = null,
    val issuerId: NodeId = reporterId,
    val issuerSequence: Long = 0L,
    val objective: ReceiptObjective =
        if (payloadHash == null) ReceiptObjective.legacyFor(stage, originalMode)
        else ReceiptObjective.defaultFor(originalMode, stage),
) {
    init {
        require(stage.isAllowedFor(originalMode)) { "$stage acknowledgement is not valid for $originalMode chat" }
        require(objective.permits(stage, originalMode)) { "$stage evidence is outside the $objective objective" }
        // The limit is in UTF-8 bytes, not characters. For example, 100 three-byte characters make
        // 300 bytes and are rejected, and an empty name is rejected too.
        val reporterNameSize = reporterName.toByteArray(Charsets.UTF_8).size
        require(reporterNameSize in 1..MAX_REPORTER_NAME_BYTES) { "Reporter name is outside the encoded limit" }
        require(timestampMillis > 0) { "Receipt timestamp must be positive" }
        require(issuerSequence >= 0L) { "Receipt issuer sequence must not be negative" }
        require(payloadHash == null || payloadHash.matches(PAYLOAD_HASH)) {
            "Receipt payload hash must be lowercase SHA-256 hexadecimal"
        }
        // A hash with sequence 0, or a sequence without a hash, fails. After this check, a receipt
        // carries both or neither.
        require((payloadHash == null) == (issuerSequence == 0L)) {
            "Receipt payload hash and positive issuer sequence must be supplied together"
        }
        // Stages with code 8 or more cannot be legacy receipts. For example, SERVER_COMMITTED
        // without a hash throws.
        require(!stage.requiresBoundEvidence || isEvidenceBound) {
            "$stage requires payload-bound sequenced evidence"
        }
    }

    /**
     * Given the paired check in init, this is true exactly when payloadHash is present.
     */
    val isEvidenceBound: Boolean get() = payloadHash != null && issuerSequence > 0L
    val isTerminalEvidence: Boolean get() = isEvidenceBound && objective.isSatisfiedBy(stage, originalMode)

    /**
     * Keys exclude timestamps and reporter name but include the stage; bound evidence is keyed by
     * issuer identity and sequence, legacy receipts by reporter identity.
     */
    val deduplicationKey: String
        get() = if (isEvidenceBound) {
            "$originalMessageId:$payloadHash:${stage.wireCode}:${issuerId.value}:$issuerSequence"
        } else {
            "$originalMessageId:${stage.wireCode}:${reporterId.value}"
        }

    companion object {
        private const val MAX_REPORTER_NAME_BYTES = 256
        const val PAYLOAD_HASH_HEX_CHARS = 64
        private val PAYLOAD_HASH = Regex("[0-9a-f]{$PAYLOAD_HASH_HEX_CHARS}")
    }
}
