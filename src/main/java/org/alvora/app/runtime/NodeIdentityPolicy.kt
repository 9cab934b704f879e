package org.alvora.app.runtime

import java.math.BigInteger
import java.util.UUID

/**
 * How a node is named to people and to the control center.
 */
object NodeIdentityPolicy {
    private const val MAX_DISPLAY_NAME_BYTES = 256

    /**
     * The node's UUID read as one unsigned 128-bit number, in decimal (1..39 digits). An id that is
     * not a UUID is first mapped to its name-based UUID.
     */
    fun numericDisplayId(nodeId: String): String {
        val uuid = runCatching { UUID.fromString(nodeId) }.getOrNull()
            ?.takeIf { it.toString() == nodeId.lowercase() }
            ?: UUID.nameUUIDFromBytes(nodeId.toByteArray(Charsets.UTF_8))
        val bytes = ByteArray(16)
        for (index in 0 until 8) {
            bytes[index] = (uuid.mostSignificantBits ushr (56 - 8 * index)).toByte()
            bytes[index + 8] = (uuid.leastSignificantBits ushr (56 - 8 * index)).toByte()
        }
        return BigInteger(1, bytes).toString()
    }

    /**
     * Trims the name and folds each run of whitespace or control characters into one space. A
     * name that is empty afterwards, or longer than the mesh's 256 UTF-8 bytes, is refused.
     */
    fun normalizeDisplayName(value: String): String {
        val normalized = value.replace(Regex("[\\s\\p{Cntrl}]+"), " ").trim()
        require(normalized.isNotEmpty()) { "Node name must not be empty" }
        require(normalized.toByteArray(Charsets.UTF_8).size <= MAX_DISPLAY_NAME_BYTES) {
            "Node name must be at most $MAX_DISPLAY_NAME_BYTES UTF-8 bytes"
        }
        return normalized
    }
}
