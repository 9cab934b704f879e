/*
 * Holds link protocol constants and the shared token check, which throws IllegalArgumentException
 * on blank, padded, non-identifier or oversized values.
 */
package org.alvora.app.core.transport

object MeshLinkProtocol {
    const val VERSION = 4
    const val MAX_PEER_ID_UTF8_BYTES = 96
    const val MAX_NAMESPACE_UTF8_BYTES = 64
    const val MAXIMUM_FRAME_BYTES = 16 * 1024 * 1024

    const val TCP_PORT = 48149

    const val DEFAULT_MAX_PENDING_HANDSHAKES = 16
    const val MAX_PENDING_HANDSHAKES = 64

    /**
     * The first character must be alphanumeric, so a leading '.', '_', ':', '@' or '-' is
     * rejected.
     */
    private val TOKEN = Regex("[A-Za-z0-9][A-Za-z0-9._:@-]*")

    fun requireValidToken(value: String, label: String, maxBytes: Int) {
        require(value.isNotBlank() && value == value.trim()) {
            "$label is required and must not have surrounding whitespace"
        }
        require(TOKEN.matches(value)) {
            "$label may contain only public ASCII identifier characters"
        }
        // Only ASCII passes the regex, so byte count equals length: 96 characters fit a peer id.
        require(value.toByteArray(Charsets.UTF_8).size <= maxBytes) {
            "$label is too long"
        }
    }
}
