/*
 * Fetches one page of receipts for a node id pair from /v2/receipts, optionally narrowed to one
 * message id. The cursor is checked by the client instead of by a local length limit, and the raw
 * body bytes go to the decoder.
 */
package org.alvora.app.core.gateway

internal class PollReceipts(
    private val publicNodeId: String,
    private val wireNodeId: String,
    private val client: CommandServerClient,
    private val cursor: String,
    private val messageId: String?,
    private val baseUrl: String,
) {
    suspend operator fun invoke(): Result<ServerReceiptPollResult> = runCatching {
        CommandServerClient.validateNodePair(publicNodeId, wireNodeId)
        client.validateEvidenceCursor(cursor)
        // A null messageId skips this check and is left out of the query.
        messageId?.let(::requireMessageId)
        // linkedMapOf keeps insertion order, so a messageId added below comes after limit.
        val query = linkedMapOf(
            "nodeId" to publicNodeId,
            "wireNodeId" to wireNodeId,
            "cursor" to cursor,
            "limit" to "24",
        )
        messageId?.let { query["messageId"] = it }
        val response = client.executeSigned(
            baseUrl = baseUrl,
            method = "GET",
            path = "/v2/receipts",
            query = query,
            body = CommandServerClient.EMPTY_BODY,
            maxBytes = 512 * 1024,
        )
        CommandServerClient.requireSuccess(response)
        // Unlike the other polls, the raw bytes are passed here without first going through
        // decodeUtf8.
        client.decodeReceiptPollResponse(response.body, cursor)
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
}
