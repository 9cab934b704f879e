package org.alvora.app.core.model

/** A node name of 1..[MAX_BYTES] UTF-8 bytes without surrounding whitespace or control characters. */
data class NodeId(val value: String) {
    init {
        require(value == value.trim()) { "Node ID must not contain surrounding whitespace" }
        // The limit is on encoded bytes, not characters. For example, 43 three-byte characters
        // make 129 bytes and fail.
        require(value.encodeToByteArray().size in 1..MAX_BYTES) { "Node ID must contain 1..$MAX_BYTES UTF-8 bytes" }
        require(value.none(Char::isISOControl)) { "Node ID must not contain control characters" }
    }

    /**
     * Returns the bare value, so string templates print the id itself.
     */
    override fun toString(): String = value

    companion object {
        const val MAX_BYTES = 128
    }
}
