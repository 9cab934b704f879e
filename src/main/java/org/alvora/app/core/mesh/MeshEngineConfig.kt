/*
 * Holds the tuning values for the mesh engine and rejects, at construction, any value outside
 * fixed limits, so every existing instance has passed all checks in init. Some limits are private
 * constants here; others come from protocol types: the codec's inventory cap, the announcement
 * capability cap, the replay defaults and the receipt TTL maximum. validateSessionKey is a
 * separate check that callers run on session key material; it reads none of the config's fields.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.protocol.LinkEnvelopeCodec
import org.alvora.app.core.protocol.ReplayProtector
import org.alvora.app.core.security.SessionKeyMaterial

data class MeshEngineConfig(
    val localNodeId: NodeId,
    val displayName: String,
    val capabilitiesJson: String = "{}",
    val gatewayEnabled: Boolean = false,
    val eventQueueCapacity: Int = 256,
    val inventoryLimit: Int = 2048,
    val maxBundlesPerContact: Int = 64,
    val syncIntervalMillis: Long = 20_000L,
    val announcementIntervalMillis: Long = 60_000L,
    val announcementLifetimeMillis: Long = 180_000L,
    val maintenanceIntervalMillis: Long = 5 * 60_000L,
    val gatewayPollIntervalMillis: Long = 30_000L,
    val linkRecoveryGraceMillis: Long = 60_000L,
    val receiptTtlSeconds: Int = 30 * 24 * 60 * 60,
    val replayWindowEntries: Int = ReplayProtector.DEFAULT_MAX_ENTRIES,
    val maxFutureClockSkewMillis: Long = ReplayProtector.DEFAULT_MAX_FUTURE_SKEW_MILLIS,
    val periodicWorkEnabled: Boolean = true
) {
    init {
        // Size is counted in UTF-8 bytes, not characters, so 100 three-byte characters (300 bytes)
        // fail, and so does an empty name.
        require(displayName.toByteArray(Charsets.UTF_8).size in 1..256) {
            "Display name is outside the encoded limit"
        }
        // The floor of 2 is the byte length of "{}", the shortest text the object check below
        // accepts.
        require(capabilitiesJson.toByteArray(Charsets.UTF_8).size in 2..MessagePayload.NodeAnnouncement.MAX_CAPABILITIES_BYTES) {
            "Capabilities JSON is outside the encoded limit"
        }
        // Only the trimmed first and last characters are checked; the content is never parsed as
        // JSON.
        require(capabilitiesJson.trim().let { it.startsWith('{') && it.endsWith('}') }) {
            "Capabilities must be a JSON object"
        }
        require(eventQueueCapacity in 16..4096) { "Event queue capacity is outside the limit" }
        // Checks without a message still throw IllegalArgumentException, with a default message.
        require(inventoryLimit in 1..LinkEnvelopeCodec.MAX_INVENTORY_IDS)
        require(maxBundlesPerContact in 1..256)
        require(syncIntervalMillis >= MIN_PERIOD_MILLIS)
        require(announcementIntervalMillis >= MIN_PERIOD_MILLIS)
        // Strictly greater, as with the defaults 180 000 > 60 000 ms.
        require(announcementLifetimeMillis > announcementIntervalMillis)
        require(maintenanceIntervalMillis >= MIN_PERIOD_MILLIS)
        require(gatewayPollIntervalMillis >= MIN_PERIOD_MILLIS)
        require(linkRecoveryGraceMillis in MIN_PERIOD_MILLIS..MAX_RECOVERY_GRACE_MILLIS)
        // The floor is 14 days (1 209 600 s); the default of 30 days is 2 592 000 s.
        require(receiptTtlSeconds in MIN_RECEIPT_TTL_SECONDS..MeshMessage.MAX_RECEIPT_TTL_SECONDS)
        require(replayWindowEntries > 0)
        require(maxFutureClockSkewMillis >= 0L)
    }

    /**
     * A bad namespace fails require (IllegalArgumentException), and an erased key fails check
     * (IllegalStateException), so the two faults are distinguishable; the format is tested first.
     */
    internal fun validateSessionKey(key: SessionKeyMaterial) {
        // Incident namespaces are exactly 12 URL-safe characters
        require(Regex("[A-Za-z0-9_-]{12}").matches(key.incidentNamespace))
        check(!key.isErased()) { "Session key has already been erased" }
    }

    private companion object {
        const val MIN_PERIOD_MILLIS = 1_000L
        const val MAX_RECOVERY_GRACE_MILLIS = 5 * 60_000L
        const val MIN_RECEIPT_TTL_SECONDS = 14 * 24 * 60 * 60
    }
}
