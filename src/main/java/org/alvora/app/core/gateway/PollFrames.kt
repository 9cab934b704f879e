/*
 * Fetches one page of messages for a node id pair from /v1/messages, starting at the given cursor.
 * The reply text is decoded by the client into a frame poll result together with that cursor.
 */
package org.alvora.app.core.gateway

internal class PollFrames(
    private val publicNodeId: String,
    private val wireNodeId: String,
    private val cursor: String,
    private val client: CommandServerClient,
    private val baseUrl: String,
) {
    suspend operator fun invoke(): Result<CommandServerClient.FramePollResult> = runCatching {
        CommandServerClient.validateNodePair(publicNodeId, wireNodeId)
        // A 1,024-character cursor passes, but 1,025 makes require throw, which ends up as a
        // failed Result.
        require(cursor.length <= 1024)
        // maxBytes is 3 * 1024 * 1024 = 3,145,728, the largest limit of these gateway calls.
        val response = client.executeSigned(
            baseUrl = baseUrl,
            method = "GET",
            path = "/v1/messages",
            query = mapOf(
                "cursor" to cursor,
                "limit" to "24",
                "nodeId" to publicNodeId,
                "wireNodeId" to wireNodeId,
            ),
            body = CommandServerClient.EMPTY_BODY,
            maxBytes = 3 * 1024 * 1024,
        )
        CommandServerClient.requireSuccess(response)
        client.decodeFramePollResponse(CommandServerClient.decodeUtf8(response.body), cursor)
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
}
