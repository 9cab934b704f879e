/*
 * Asks the server for a gateway lease for one node id pair. It checks the id pair and the client's
 * clock, POSTs both ids as JSON, then decodes the reply using the same ids and the client's
 * current clock offset.
 */
package org.alvora.app.core.gateway

import org.json.JSONObject

internal class AcquireGatewayLease(
    private val publicNodeId: String,
    private val wireNodeId: String,
    private val client: CommandServerClient,
    private val baseUrl: String,
) {
    /**
     * Every failure but cancellation, including a failed id-pair check, comes back as a failed
     * Result rather than being thrown.
     */
    suspend operator fun invoke(): Result<GatewayLease> = runCatching {
        CommandServerClient.validateNodePair(publicNodeId, wireNodeId)
        // If this throws, no request is sent and the failure comes back in the Result.
        client.ensureClockConfidence(baseUrl)
        val body = JSONObject()
            .put("nodeId", publicNodeId)
            .put("wireNodeId", wireNodeId)
        // maxBytes is 64 * 1024 = 65,536, the smallest limit of these gateway calls.
        val response = client.executeSigned(
            baseUrl = baseUrl,
            method = "POST",
            path = "/v2/gateways/lease",
            query = emptyMap(),
            body = CommandServerClient.jsonBytes(body),
            maxBytes = 64 * 1024,
        )
        CommandServerClient.requireSuccess(response)
        CommandServerClient.decodeGatewayLeaseResponse(
            CommandServerClient.decodeUtf8(response.body),
            publicNodeId,
            wireNodeId,
            client.clockOffsetSeconds.get(),
        )
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
}
