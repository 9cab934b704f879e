/*
 * Holds the LAN mesh transport's settings as an immutable data class and rejects inconsistent
 * values at construction, so every instance has passed all checks in init. copy() calls the
 * constructor, so copies are checked the same way. Limits come from MeshLinkProtocol and from
 * companion constants.
 */
package org.alvora.app.core.transport.lan

import org.alvora.app.core.transport.MeshLinkProtocol

/** Configuration for the DNS-SD based LAN mesh transport. */
data class LanTransportConfig(
    val localPeerId: String,
    val incidentNamespace: String,
    val serviceType: String = DEFAULT_SERVICE_TYPE,
    val listenPort: Int = 0,
    val protocolVersion: Int = MeshLinkProtocol.VERSION,
    val maximumFrameBytes: Int = DEFAULT_MAXIMUM_FRAME_BYTES,
    val handshakeTimeoutMillis: Long = 8_000,
    val acknowledgementTimeoutMillis: Long = 12_000,
    val connectTimeoutMillis: Long = 15_000,
    val outgoingQueueCapacity: Int = 8,
    val eventQueueCapacity: Int = 32,
    val heartbeatIntervalMillis: Long = 10_000,
    val heartbeatTimeoutMillis: Long = 30_000,
    val discoveryRefreshMillis: Long = 15_000,
    val passiveDialFallbackMillis: Long = 8_000,
    val initialBackoffMillis: Long = 1_000,
    val maximumBackoffMillis: Long = 60_000,
    val peerStaleAfterMillis: Long = 90_000,
    val maximumConcurrentLinks: Int = 8,
) {
    init {
        // The peer id and namespace caps passed here come from MeshLinkProtocol, which keeps this
        // config aligned with the protocol's own limits.
        MeshLinkProtocol.requireValidToken(localPeerId, "localPeerId", MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES)
        MeshLinkProtocol.requireValidToken(
            incidentNamespace,
            "incidentNamespace",
            MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES,
        )
        // Regex.matches must cover the entire string, so "_alvora._tcp" passes while
        // "alvora._tcp" or "_alvora._tcp." fail.
        require(
            serviceType == serviceType.trim() &&
                SERVICE_TYPE.matches(serviceType),
        ) { "serviceType must be an Android DNS-SD _name._tcp or _name._udp value" }
        // The regex admits only ASCII characters, so the US-ASCII byte count equals the string
        // length; "_alvora._tcp" is 12 bytes.
        require(serviceType.toByteArray(Charsets.US_ASCII).size <= MAX_SERVICE_TYPE_BYTES) {
            "serviceType is too long"
        }
        require(listenPort in 0..MAX_PORT) { "listenPort is out of range" }
        // Only the current protocol version is accepted, so this field cannot select another
        // version.
        require(protocolVersion == MeshLinkProtocol.VERSION) {
            "protocolVersion must match the mesh link protocol"
        }
        // The frame cap may be lowered but not raised above the protocol maximum; the default 1
        // shl 20 is 1,048,576 bytes.
        require(maximumFrameBytes in 1..MeshLinkProtocol.MAXIMUM_FRAME_BYTES) {
            "maximumFrameBytes is out of range"
        }
        require(handshakeTimeoutMillis > 0) { "handshakeTimeoutMillis must be positive" }
        require(acknowledgementTimeoutMillis > 0) {
            "acknowledgementTimeoutMillis must be positive"
        }
        require(connectTimeoutMillis > 0) { "connectTimeoutMillis must be positive" }
        require(outgoingQueueCapacity in 1..MAX_QUEUE_CAPACITY) {
            "outgoingQueueCapacity is out of range"
        }
        // The event queue's floor is 16, unlike the outgoing queue's floor of 1; the defaults 32
        // and 8 both fit.
        require(eventQueueCapacity in MIN_EVENT_QUEUE_CAPACITY..MAX_EVENT_QUEUE_CAPACITY) {
            "eventQueueCapacity is out of range"
        }
        require(heartbeatIntervalMillis > 0) { "heartbeatIntervalMillis must be positive" }
        // The comparison is strict, so equal values fail; with the defaults the timeout spans
        // 30,000 / 10,000 = three intervals.
        require(heartbeatTimeoutMillis > heartbeatIntervalMillis) {
            "heartbeatTimeoutMillis must exceed heartbeatIntervalMillis"
        }
        require(discoveryRefreshMillis > 0) { "discoveryRefreshMillis must be positive" }
        require(passiveDialFallbackMillis > 0) { "passiveDialFallbackMillis must be positive" }
        // Equal bounds are allowed, which gives a constant backoff; the defaults permit growth
        // from 1,000 to 60,000.
        require(initialBackoffMillis > 0 && maximumBackoffMillis >= initialBackoffMillis) {
            "invalid backoff range"
        }
        // With the defaults, the stale window of 90,000 covers six refreshes of 15,000.
        require(peerStaleAfterMillis >= discoveryRefreshMillis) {
            "peerStaleAfterMillis must cover at least one discovery refresh"
        }
        require(maximumConcurrentLinks in 1..MAX_CONCURRENT_LINKS) {
            "maximumConcurrentLinks is out of range"
        }
    }

    companion object {
        const val DEFAULT_SERVICE_TYPE: String = "_alvora._tcp"
        const val DEFAULT_MAXIMUM_FRAME_BYTES: Int = 1 shl 20

        const val MAX_PORT: Int = 65_535
        private const val MAX_SERVICE_TYPE_BYTES: Int = 255
        private const val MAX_QUEUE_CAPACITY: Int = 4_096
        private const val MAX_EVENT_QUEUE_CAPACITY: Int = 8_192
        private const val MIN_EVENT_QUEUE_CAPACITY: Int = 16
        private const val MAX_CONCURRENT_LINKS: Int = 128
        /**
         * The pattern needs a leading underscore, then one or more letters, digits or hyphens,
         * then "._tcp" or "._udp"; dots or underscores inside the name are rejected.
         */
        private val SERVICE_TYPE: Regex = Regex("_[A-Za-z0-9-]+\\._(?:tcp|udp)")
    }
}
