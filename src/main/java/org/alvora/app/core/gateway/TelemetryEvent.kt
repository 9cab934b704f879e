/*
 * Holds one uploaded telemetry reading with its uploader and source identities, and checks the ID,
 * source name and timestamp when constructed.
 */
package org.alvora.app.core.gateway

import java.util.UUID

data class TelemetryEvent(
    val eventId: String = UUID.randomUUID().toString(),
    val uploaderPublicNodeId: String,
    val uploaderWireNodeId: String,
    val sourcePublicNodeId: String,
    val sourceWireNodeId: String,
    val sourceName: String,
    val recordedAtMillis: Long,
    val payload: TelemetryPayload
) {
    init {
        // Uppercase UUID text fails this round-trip, because toString produces lowercase.
        require(UUID.fromString(eventId).toString() == eventId) {
            "Telemetry event ID must be a lowercase canonical UUID"
        }
        requireText(sourceName, 1, 256, "source name")
        require(recordedAtMillis > 0)
    }
}
