/*
 * Outcomes returned by ReceiptEvidencePolicy.inspect for an incoming receipt.
 */
package org.alvora.app.core.model

enum class ReceiptEvidenceDecision {
    ACCEPT,
    DUPLICATE,
    CONFLICT,
    REGRESSION
}
