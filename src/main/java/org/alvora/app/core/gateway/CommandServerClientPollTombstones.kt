/*
 * Runs the signed GET /v2/tombstones poll for one node. It validates the node pair, the cursor and
 * the optional message id before any request, asks for 24 entries with a 512 KiB response cap, and
 * decodes through decodeTombstonePollResponse, which rechecks page size and cursor order. Every
 * failure returns as Result.failure, except cancellation, which is rethrown.
 */
package org.alvora.app.core.gateway

import org.alvora.app.core.gateway.CommandServerClient.Companion.EMPTY_BODY
import org.alvora.app.core.gateway.CommandServerClient.Companion.requireSuccess
import org.alvora.app.core.gateway.CommandServerClient.Companion.validateNodePair
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CommandServerClient.pollTombstonesRequest(
    publicNodeId: String,
    wireNodeId: String,
    cursor: String,
    messageId: String?,
    baseUrl: String,
): Result<ServerTombstonePollResult> {
    return runCatching {
        validateNodePair(publicNodeId, wireNodeId)
        validateEvidenceCursor(cursor)
        messageId?.let(::requireMessageId)
        val query = linkedMapOf(
            "nodeId" to publicNodeId,
            "wireNodeId" to wireNodeId,
            "cursor" to cursor,
            "limit" to "24",
        )
        // messageId is added only when given, after the fixed keys, so it ends up last in the
        // signed target.
        messageId?.let { query["messageId"] = it }
        val response = executeSigned(
            baseUrl = baseUrl,
            method = "GET",
            path = "/v2/tombstones",
            query = query,
            body = EMPTY_BODY,
            maxBytes = 512 * 1024,
        )
        requireSuccess(response)
        decodeTombstonePollResponse(response.body, cursor)
    }.onFailure { if (it is CancellationException) throw it }
}
