/*
 * Pairs the receipt and tombstone outcomes of one evidence poll.
 */
package org.alvora.app.core.gateway

data class ServerEvidencePollResult(
    val receipts: ServerReceiptPollResult,
    val tombstones: ServerTombstonePollResult,
)
