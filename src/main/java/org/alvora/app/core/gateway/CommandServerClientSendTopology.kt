/*
 * Uploads a topology snapshot as plain JSON to POST /v2/topology/observations under protocol 2. It
 * validates both node pairs and refreshes the clock offset first. It then converts recordedAt to
 * server seconds and copies nodeHealth, links and routes from TopologyJsonCodec's output. The
 * encoded body may not exceed 16384 bytes. IllegalArgumentException anywhere becomes Rejected,
 * other exceptions go through sendFailureResult, and cancellation is rethrown.
 */
package org.alvora.app.core.gateway

import java.util.concurrent.CancellationException
import org.alvora.app.core.gateway.CommandServerClient.Companion.jsonBytes
import org.alvora.app.core.gateway.CommandServerClient.Companion.sendFailureResult
import org.alvora.app.core.gateway.CommandServerClient.Companion.sendResultForStatus
import org.alvora.app.core.gateway.CommandServerClient.Companion.telemetryTimestampSeconds
import org.alvora.app.core.gateway.CommandServerClient.Companion.validateNodePair
import org.alvora.app.core.gateway.CommandServerClient.SendResult
import org.json.JSONObject

internal suspend fun CommandServerClient.sendTopologyRequest(
    event: TelemetryEvent,
    baseUrl: String,
): SendResult {
    // Any other payload type is refused before any validation or network work.
    val snapshot = (event.payload as? TelemetryPayload.Topology)?.snapshot
        ?: return SendResult.Rejected("Not a topology observation")
    val directOrigin = event.uploaderPublicNodeId == event.sourcePublicNodeId &&
        event.uploaderWireNodeId == event.sourceWireNodeId
    try {
        validateNodePair(event.uploaderPublicNodeId, event.uploaderWireNodeId)
        validateNodePair(event.sourcePublicNodeId, event.sourceWireNodeId)
        ensureClockConfidence(baseUrl)
    } catch (cancelled: CancellationException) {
        // Caught first, because the broader Exception clause below would otherwise turn
        // cancellation into a result.
        throw cancelled
    } catch (failure: IllegalArgumentException) {
        return SendResult.Rejected(failure.safeMessage())
    } catch (failure: Exception) {
        return sendFailureResult(failure)
    }
    return try {
        // Read after the clock check, so clamping uses the fresh offset.
        val serverNowSeconds = adjustedClockSeconds()
        val encoded = TopologyJsonCodec.encode(snapshot)
        val body = JSONObject()
            .put("protocol", 2)
            .put("observationId", event.eventId)
            .put("nodeId", event.uploaderPublicNodeId)
            .put("wireNodeId", event.uploaderWireNodeId)
            .put("sourceNodeId", event.sourcePublicNodeId)
            .put("sourceWireNodeId", event.sourceWireNodeId)
            .put("sourceName", event.sourceName)
            .put(
                "recordedAt",
                normalizeTimestamp(directOrigin, serverNowSeconds, event.recordedAtMillis),
            )
            .put("nodeHealth", encoded.getJSONObject("nodeHealth"))
            .put("links", encoded.getJSONArray("links"))
            .put("routes", encoded.getJSONArray("routes"))
        // Example: a 20000-byte body throws here and ends as Rejected, and no request is made.
        val bytes = jsonBytes(body)
        if (bytes.size > 16384) {
            throw IllegalArgumentException("Topology observation exceeds the API limit")
        }
        val response = executeSigned(
            baseUrl = baseUrl,
            method = "POST",
            path = "/v2/topology/observations",
            query = emptyMap(),
            body = bytes,
            maxBytes = 64 * 1024,
        )
        sendResultForStatus(response.code, success = true)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: IllegalArgumentException) {
        SendResult.Rejected(failure.safeMessage())
    } catch (failure: Exception) {
        sendFailureResult(failure)
    }
}

/**
 * Applies the telemetry rule: the offset is added only for a direct origin, and the result is
 * clamped between 1 and serverNow.
 */
private fun CommandServerClient.normalizeTimestamp(
    directOrigin: Boolean,
    serverNowSeconds: Long,
    timestampMillis: Long,
): Long = telemetryTimestampSeconds(
    timestampMillis = timestampMillis,
    directOrigin = directOrigin,
    offsetSeconds = clockOffsetSeconds.get(),
    serverNowSeconds = serverNowSeconds,
)
