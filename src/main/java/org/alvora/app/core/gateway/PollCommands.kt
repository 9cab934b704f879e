/*
 * Fetches one page of commands for a node id pair from /v1/commands/poll, starting at the given
 * cursor. The reply text is decoded by the client together with that same cursor.
 */
package org.alvora.app.core.gateway

internal class PollCommands(
    private val publicNodeId: String,
    private val wireNodeId: String,
    private val cursor: String,
    private val client: CommandServerClient,
    private val baseUrl: String,
) {
    /**
     * Cancellation is rethrown so the coroutine still stops, and every other failure stays in the
     * Result.
     */
    suspend operator fun invoke(): Result<CommandServerClient.CommandPollResult> = runCatching {
        CommandServerClient.validateNodePair(publicNodeId, wireNodeId)
        // A 1,024-character cursor passes, but 1,025 makes require throw, which ends up as a
        // failed Result.
        require(cursor.length <= 1024)
        // Sends limit=24 with a maxBytes of 256 * 1024 = 262,144.
        val response = client.executeSigned(
            baseUrl = baseUrl,
            method = "GET",
            path = "/v1/commands/poll",
            query = mapOf(
                "cursor" to cursor,
                "limit" to "24",
                "nodeId" to publicNodeId,
                "wireNodeId" to wireNodeId,
            ),
            body = CommandServerClient.EMPTY_BODY,
            maxBytes = 256 * 1024,
        )
        CommandServerClient.requireSuccess(response)
        client.decodeCommandPollResponse(CommandServerClient.decodeUtf8(response.body), cursor)
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
}
