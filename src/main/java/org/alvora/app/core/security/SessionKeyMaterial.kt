/*
 * Holds a session key in a private array and hands it out only through short-lived copies, erasing
 * it on close. Every member is synchronized on the instance. Once close has run, each key accessor
 * throws IllegalStateException.
 */
package org.alvora.app.core.security

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class SessionKeyMaterial(
    val incidentNamespace: String,
    val epoch: Long,
    val keyId: String,
    keyBytes: ByteArray
) : AutoCloseable {
    /**
     * Copied so the caller can zero its own array, as the derivation does, without affecting this
     * key.
     */
    private val bytes = keyBytes.copyOf()
    private var erased = false

    init {
        require(IncidentCredential.isValidNamespace(incidentNamespace)) { "Invalid incident namespace" }
        require(epoch >= 0) { "Key epoch must not be negative" }
        require(keyBytes.size == KEY_BYTES) { "Session key must be AES-256" }
        require(KEY_ID_PATTERN.matches(keyId)) { "Invalid session key ID" }
    }

    @Synchronized
    internal fun <T> useSecretKey(block: (SecretKey) -> T): T {
        check(!erased) { "Session key has been erased" }
        // The working copy is zeroed after the block returns or throws, while the stored bytes
        // stay untouched.
        val copy = bytes.copyOf()
        return try {
            block(SecretKeySpec(copy, "AES"))
        } finally {
            copy.fill(0)
        }
    }

    @Synchronized
    internal fun copyBytesForTest(): ByteArray {
        check(!erased) { "Session key has been erased" }
        return bytes.copyOf()
    }

    @Synchronized
    fun isErased(): Boolean = erased

    @Synchronized
    override fun close() {
        // Repeated calls do nothing once the bytes are zeroed.
        if (!erased) {
            bytes.fill(0)
            erased = true
        }
    }

    companion object {
        const val KEY_BYTES = 32
        private val KEY_ID_PATTERN = Regex("[A-Za-z0-9_-]{16}")
    }
}
