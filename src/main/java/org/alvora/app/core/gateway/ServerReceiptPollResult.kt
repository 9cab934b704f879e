/*
 * Pairs the receipts from one poll with the cursor for the next poll.
 */
package org.alvora.app.core.gateway

data class ServerReceiptPollResult(
    val nextCursor: String,
    val receipts: List<ServerReceipt>
)
