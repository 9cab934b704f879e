/*
 * Holds the settings for the Wi-Fi Direct mesh transport and gives defaults for everything except
 * the two identity strings. The init block rejects bad values at construction, so code that
 * receives an instance can rely on its fields. Peer id and namespace are checked by
 * MeshLinkProtocol's token rule, using byte limits from the companion. Frame size, queue
 * capacities and every timing value are bounded, with heartbeat and backoff values checked against
 * each other. The companion also shares protocol constants such as the version, TCP port and 2.4
 * GHz band limits.
 */
package org.alvora.app.core.transport.wifidirect

import org.alvora.app.core.transport.MeshLinkProtocol

data class WifiDirectTransportConfig(
    val localPeerId: String,
    val incidentNamespace: String,
    val instanceName: String = DEFAULT_INSTANCE_NAME,
    val serviceType: String = DEFAULT_SERVICE_TYPE,
    val maximumFrameBytes: Int = DEFAULT_MAX_FRAME_BYTES,
    val outgoingQueueCapacity: Int = 8,
    val eventQueueCapacity: Int = 32,
    val connectTimeoutMillis: Long = 30_000,
    val handshakeTimeoutMillis: Long = 5_000,
    val acknowledgementTimeoutMillis: Long = 12_000,
    val heartbeatIntervalMillis: Long = 10_000,
    val heartbeatTimeoutMillis: Long = 30_000,
    val discoveryRestartDelayMillis: Long = 2_000,
    val passiveConnectFallbackMillis: Long = 40_000,
    val discoveryHealthCheckMillis: Long = 15_000,
    val initialBackoffMillis: Long = 1_000,
    val maximumBackoffMillis: Long = 60_000,
    val peerStaleAfterMillis: Long = 90_000,
) {
    /**
     * Each failed check throws IllegalArgumentException from require, and copy() goes through the
     * constructor, so a changed copy is checked again.
     */
    init {
        requireValidToken(localPeerId, "localPeerId", MAX_PEER_ID_UTF8_BYTES)
        requireValidToken(incidentNamespace, "incidentNamespace", MAX_NAMESPACE_UTF8_BYTES)
        require(instanceName.isNotBlank() && instanceName == instanceName.trim()) {
            "instanceName is required and must not have surrounding whitespace"
        }
        // This counts UTF-8 bytes, not characters: 63 ASCII letters pass, but 32 two-byte
        // characters make 64 bytes and fail.
        require(instanceName.toByteArray(Charsets.UTF_8).size <= 63) {
            "instanceName exceeds one DNS label"
        }
        // The regex must match the whole string: "_alvora._tcp" passes, while "_alvora._udp"
        // and "alvora._tcp" fail.
        require(SERVICE_TYPE.matches(serviceType)) { "serviceType must look like _name._tcp" }
        require(maximumFrameBytes in 1..MAXIMUM_ALLOWED_FRAME_BYTES) {
            "maximumFrameBytes is out of range"
        }
        require(outgoingQueueCapacity in 1..4096) { "outgoingQueueCapacity is out of range" }
        // The event queue has a floor of 16, unlike the outgoing queue, which may hold a single
        // item.
        require(eventQueueCapacity in 16..8192) { "eventQueueCapacity is out of range" }
        require(connectTimeoutMillis > 0) { "connectTimeoutMillis must be positive" }
        require(handshakeTimeoutMillis > 0) { "handshakeTimeoutMillis must be positive" }
        require(acknowledgementTimeoutMillis > 0) {
            "acknowledgementTimeoutMillis must be positive"
        }
        require(heartbeatIntervalMillis > 0) { "heartbeatIntervalMillis must be positive" }
        // The timeout must be strictly greater: the defaults of 10 s and 30 s pass, but setting
        // both to 10 s fails.
        require(heartbeatTimeoutMillis > heartbeatIntervalMillis) {
            "heartbeatTimeoutMillis must exceed heartbeatIntervalMillis"
        }
        require(discoveryRestartDelayMillis > 0) {
            "discoveryRestartDelayMillis must be positive"
        }
        require(passiveConnectFallbackMillis > 0) {
            "passiveConnectFallbackMillis must be positive"
        }
        require(discoveryHealthCheckMillis > 0) { "discoveryHealthCheckMillis must be positive" }
        // Equal initial and maximum values are allowed and give a fixed backoff, while an inverted
        // pair is rejected.
        require(initialBackoffMillis > 0 && maximumBackoffMillis >= initialBackoffMillis) {
            "invalid backoff range"
        }
        require(peerStaleAfterMillis > 0) { "peerStaleAfterMillis must be positive" }
    }

    companion object {
        const val PROTOCOL_VERSION = 4
        const val MAX_PEER_ID_UTF8_BYTES = 96
        const val MAX_NAMESPACE_UTF8_BYTES = 64
        const val DEFAULT_MAX_FRAME_BYTES = 1024 * 1024
        /**
         * 16 shl 20 is 16 × 1,048,576 = 16,777,216 bytes, so the 1 MiB default sits well inside
         * the allowed range.
         */
        const val MAXIMUM_ALLOWED_FRAME_BYTES = 16 shl 20
        const val DEFAULT_SERVICE_TYPE = "_alvora._tcp"
        const val DEFAULT_INSTANCE_NAME = "AlvoRa"
        const val TCP_PORT = 48_149
        const val MINIMUM_24_GHZ_MHZ = 2_400
        const val MAXIMUM_24_GHZ_MHZ = 2_500

        private val SERVICE_TYPE = Regex("_[A-Za-z0-9-]+\\._tcp")

        /**
         * This delegates to MeshLinkProtocol, so the config and the link protocol apply the same
         * token rule.
         */
        internal fun requireValidToken(
            value: String,
            label: String,
            maxBytes: Int,
        ) {
            MeshLinkProtocol.requireValidToken(value, label, maxBytes)
        }
    }
}
