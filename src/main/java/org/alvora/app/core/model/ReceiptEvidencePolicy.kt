/*
 * Classifies an incoming delivery receipt against those already held. It checks duplicates first,
 * then evidence consistency, then ordering per issuer.
 */
package org.alvora.app.core.model

object ReceiptEvidencePolicy {
    fun inspect(existing: List<DeliveryReceipt>, incoming: DeliveryReceipt): ReceiptEvidenceDecision {
        if (existing.any { it.deduplicationKey == incoming.deduplicationKey }) return ReceiptEvidenceDecision.DUPLICATE
        // A receipt that is not a duplicate and has no bound evidence skips all later checks.
        if (!incoming.isEvidenceBound) return ReceiptEvidenceDecision.ACCEPT

        // A bound receipt that disagrees on message, mode, hash or objective conflicts, whoever
        // issued it.
        val bound = existing.filter { it.isEvidenceBound }
        if (bound.any {
                it.originalMessageId != incoming.originalMessageId ||
                    it.originalMode != incoming.originalMode ||
                    it.payloadHash != incoming.payloadHash ||
                    it.objective != incoming.objective
            }
        ) {
            return ReceiptEvidenceDecision.CONFLICT
        }

        val sameIssuer = bound.filter { it.issuerId == incoming.issuerId }
        // An issuer that reuses a sequence number conflicts, even if everything else matches.
        if (sameIssuer.any { it.issuerSequence == incoming.issuerSequence }) return ReceiptEvidenceDecision.CONFLICT
        val incomingRank = incoming.stage.progressRank(incoming.originalMode)
        // Progress must not fall as the sequence rises. For example, a held sequence 3 at rank 5
        // and an incoming sequence 4 at rank 2 is a regression.
        if (sameIssuer.any {
                (it.issuerSequence < incoming.issuerSequence && it.stage.progressRank(it.originalMode) > incomingRank) ||
                    (it.issuerSequence > incoming.issuerSequence && it.stage.progressRank(it.originalMode) < incomingRank)
            }
        ) {
            return ReceiptEvidenceDecision.REGRESSION
        }
        return ReceiptEvidenceDecision.ACCEPT
    }
}
