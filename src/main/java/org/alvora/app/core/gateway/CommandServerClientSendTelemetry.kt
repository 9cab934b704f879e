/*
 * Uploads one non-topology telemetry event to POST /v1/telemetry with its payload encrypted. The
 * steps run in a fixed order: refuse topology payloads, validate both node pairs, make sure the
 * clock offset is fresh, convert timestamps to server seconds, encrypt the payload JSON, then
 * send. Each stage maps its own errors. IllegalArgumentException from validation or timestamp work
 * gives Rejected, other failures go through sendFailureResult, and cancellation is rethrown. The
 * HTTP status decides the final result.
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

internal suspend fun CommandServerClient.sendTelemetryRequest(
    event: TelemetryEvent,
    baseUrl: String,
): SendResult {
    val payload = event.payload
    if (payload is TelemetryPayload.Topology) {
        return SendResult.Rejected("Topology observations require the v2 topology endpoint")
    }
    // The event is direct when the uploader is also the source; only then do its times get the
    // clock offset.
    val directOrigin = event.uploaderPublicNodeId == event.sourcePublicNodeId &&
        event.uploaderWireNodeId == event.sourceWireNodeId
    try {
        validateNodePair(event.uploaderPublicNodeId, event.uploaderWireNodeId)
        validateNodePair(event.sourcePublicNodeId, event.sourceWireNodeId)
    } catch (failure: IllegalArgumentException) {
        return SendResult.Rejected(failure.safeMessage())
    }
    try {
        // Runs before timestamp conversion so the offset used below is at most ten minutes old. A
        // failed /v1/time request usually ends as Retryable.
        ensureClockConfidence(baseUrl)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        return sendFailureResult(failure)
    }
    val type = payload.type.wireValue
    val recordedAtSeconds: Long
    val payloadJson: String
    try {
        // Read once, so recordedAt and the SOS location time are clamped against the same server
        // now.
        val serverNowSeconds = adjustedClockSeconds()
        recordedAtSeconds = telemetryTimestampSeconds(
            timestampMillis = event.recordedAtMillis,
            directOrigin = directOrigin,
            offsetSeconds = clockOffsetSeconds.get(),
            serverNowSeconds = serverNowSeconds,
        )
        payloadJson = TelemetryEnvelopeCodec.payloadJson(payload).also { built ->
            val sos = payload as? TelemetryPayload.Sos
            // Only SOS payloads that carry a location time get locationObservedAt, converted the
            // same way as recordedAt.
            sos?.locationObservedAtMillis?.let { observedAt ->
                built.put("locationObservedAt", telemetryTimestampSeconds(
                    timestampMillis = observedAt,
                    directOrigin = directOrigin,
                    offsetSeconds = clockOffsetSeconds.get(),
                    serverNowSeconds = serverNowSeconds,
                ))
            }
        }.toString()
    } catch (failure: IllegalArgumentException) {
        return SendResult.Rejected(failure.safeMessage())
    }
    val body: JSONObject
    try {
        // The associated data binds the ciphertext to this event id, source node and type;
        // decrypting with any other values fails.
        val encrypted = encryptContent(
            payloadJson,
            "FM1-TELEMETRY|${event.eventId}|${event.sourcePublicNodeId}|$type",
        )
        body = JSONObject()
            .put("protocol", 1)
            .put("eventId", event.eventId)
            .put("nodeId", event.uploaderPublicNodeId)
            .put("wireNodeId", event.uploaderWireNodeId)
            .put("sourceNodeId", event.sourcePublicNodeId)
            .put("sourceWireNodeId", event.sourceWireNodeId)
            .put("sourceName", event.sourceName)
            .put("type", type)
            .put("recordedAt", recordedAtSeconds)
            .put("content", encrypted)
    } catch (failure: Exception) {
        return sendFailureResult(failure)
    }
    val response = try {
        executeSigned(
            baseUrl = baseUrl,
            method = "POST",
            path = "/v1/telemetry",
            query = emptyMap(),
            body = jsonBytes(body),
            maxBytes = 64 * 1024,
        )
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        return sendFailureResult(failure)
    }
    return sendResultForStatus(response.code, success = true)
}
