/*
 * Closed set of bundle send outcomes that a when expression can match exhaustively; only Accepted
 * carries a receipt.
 */
package org.alvora.app.core.gateway

sealed interface BundleSendResult {
    data class Accepted(
        val duplicate: Boolean,
        val receipt: ServerReceipt,
        val tombstone: ServerTombstone?,
    ) : BundleSendResult

    data class Retryable(val detail: String) : BundleSendResult
    data class Rejected(val detail: String) : BundleSendResult
    /**
     * Singleton object with no payload.
     */
    data object V2Unsupported : BundleSendResult
}
