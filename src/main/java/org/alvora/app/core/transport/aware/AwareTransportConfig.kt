/*
 * Holds the settings for a Wi-Fi Aware mesh transport and checks all of them when an instance is
 * built. The init block runs its rules in order, and the first failing require throws
 * IllegalArgumentException with that rule's message, so a config object that breaks a rule is
 * never created. The peer id and namespace checks go to MeshLinkProtocol with a UTF-8 byte limit
 * for each field. The companion supplies the defaults and upper bounds.
 */
package org.alvora.app.core.transport.aware

import org.alvora.app.core.transport.MeshLinkProtocol

data class AwareTransportConfig(
    val localPeerId: String,
    val incidentNamespace: String,
    val serviceName: String = DEFAULT_SERVICE_NAME,
    val maximumFrameBytes: Int = DEFAULT_MAXIMUM_FRAME_BYTES,
    val outgoingQueueCapacity: Int = 8,
    val eventQueueCapacity: Int = 64,
    val maximumConcurrentLinks: Int = 4,
    val connectTimeoutMillis: Long = 15_000L,
    val handshakeTimeoutMillis: Long = 5_000L,
    val acknowledgementTimeoutMillis: Long = 12_000L,
    val heartbeatIntervalMillis: Long = 10_000L,
    val heartbeatTimeoutMillis: Long = 30_000L,
    val peerStaleAfterMillis: Long = 90_000L,
) {
    init {
        MeshLinkProtocol.requireValidToken(localPeerId, "localPeerId", MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES)
        MeshLinkProtocol.requireValidToken(incidentNamespace, "incidentNamespace", MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES)
        // Whitespace is rejected rather than trimmed, so "AlvoRa " fails instead of being quietly
        // changed.
        require(serviceName.isNotBlank() && serviceName == serviceName.trim()) {
            "serviceName is required and must not have surrounding whitespace"
        }
        val serviceNameBytes = serviceName.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters; the later regex allows only ASCII, so for
        // any name that passes, bytes equal characters.
        require(serviceNameBytes.size in 1..MAX_SERVICE_NAME_UTF8_BYTES) {
            "serviceName is outside the Wi-Fi Aware limit"
        }
        require(SERVICE_NAME.matches(serviceName)) {
            "serviceName contains characters which are not portable to Android 11 or older"
        }
        require(maximumFrameBytes in 1..MeshLinkProtocol.MAXIMUM_FRAME_BYTES) { "maximumFrameBytes is out of range" }
        require(outgoingQueueCapacity in 1..4_096) { "outgoingQueueCapacity is out of range" }
        require(eventQueueCapacity in 16..8_192) { "eventQueueCapacity is out of range" }
        require(maximumConcurrentLinks in 1..MAXIMUM_CONCURRENT_LINKS) { "maximumConcurrentLinks is out of range" }
        require(connectTimeoutMillis > 0L) { "connectTimeoutMillis must be positive" }
        require(handshakeTimeoutMillis > 0L) { "handshakeTimeoutMillis must be positive" }
        require(acknowledgementTimeoutMillis > 0L) { "acknowledgementTimeoutMillis must be positive" }
        require(heartbeatIntervalMillis > 0L) { "heartbeatIntervalMillis must be positive" }
        // The check is strictly greater: the defaults (30000 > 10000) pass, while a timeout equal
        // to an interval of 10000 is rejected.
        require(heartbeatTimeoutMillis > heartbeatIntervalMillis) {
            "heartbeatTimeoutMillis must exceed heartbeatIntervalMillis"
        }
        require(peerStaleAfterMillis > 0L) { "peerStaleAfterMillis must be positive" }
    }

    companion object {
        const val PROTOCOL_VERSION: Int = 4
        const val DEFAULT_MAXIMUM_FRAME_BYTES: Int = 1_048_576

        private const val MAX_SERVICE_NAME_UTF8_BYTES: Int = 255
        /**
         * Only letters, digits, dots and hyphens are allowed, and the plus requires at least one
         * of them.
         */
        private val SERVICE_NAME = Regex("[A-Za-z0-9.-]+")
        const val DEFAULT_SERVICE_NAME: String = "AlvoRa"
        const val CHANNEL_FREQUENCY_MHZ: Int = 2_437
        const val MAXIMUM_CONCURRENT_LINKS: Int = 16
    }
}
