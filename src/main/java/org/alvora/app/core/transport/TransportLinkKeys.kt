/*
 * Computes truncated HMAC-SHA256 frame tags with two 32-byte directional keys. All operations
 * synchronize on the instance; once close zeroes both key copies, signing and verifying throw
 * IllegalStateException.
 */
package org.alvora.app.core.transport

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Per-link session keys for frame MAC signing.
 *
 * [outgoingKey] and [incomingKey] are directional: a frame sent on this link
 * is always authenticated with [outgoingKey], and every frame received on
 * this link is verified against [incomingKey].
 */
class TransportLinkKeys(
    outgoingKey: ByteArray,
    incomingKey: ByteArray,
) : AutoCloseable {
    private var erased = false
    /**
     * Private copies, so close zeroes only these and later changes to the caller's arrays cannot
     * alter them.
     */
    private val outgoingKey: ByteArray = outgoingKey.copyOf()
    private val incomingKey: ByteArray = incomingKey.copyOf()

    init {
        // Either key not exactly 32 bytes throws IllegalArgumentException.
        require(outgoingKey.size == 32 && incomingKey.size == 32)
    }

    @Synchronized
    fun signOutgoing(header: ByteArray, payload: ByteArray): ByteArray {
        check(!erased) { "Link keys are erased" }
        return frameTag(outgoingKey, header, payload)
    }

    @Synchronized
    fun verifyIncoming(header: ByteArray, payload: ByteArray, tag: ByteArray): Boolean {
        check(!erased) { "Link keys are erased" }
        // A wrong-length tag fails without any MAC work, and the recomputed tag is zeroed even if
        // the comparison throws.
        return if (tag.size != TransportSecurityMaterial.FRAME_TAG_BYTES) false
        else {
            val expectedTag = frameTag(incomingKey, header, payload)
            try {
                MessageDigest.isEqual(expectedTag, tag)
            } finally {
                expectedTag.fill(0)
            }
        }
    }

    @Synchronized
    override fun close() {
        // Repeat closes are no-ops.
        if (erased) return
        erased = true
        outgoingKey.fill(0)
        incomingKey.fill(0)
    }

    @get:Synchronized
    internal val isErasedForTest: Boolean
        get() = erased && outgoingKey.all { it == 0.toByte() } && incomingKey.all { it == 0.toByte() }

    /**
     * `HMAC-SHA256(key, FRAME_MAC_DOMAIN || header || payload)` truncated to
     * 16 bytes.
     */
    private fun frameTag(key: ByteArray, header: ByteArray, payload: ByteArray): ByteArray {
        // A new Mac is built on each call, so no MAC state is shared between calls.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(FRAME_MAC_DOMAIN)
        mac.update(header)
        mac.update(payload)
        val full = mac.doFinal()
        return try {
            full.copyOf(TransportSecurityMaterial.FRAME_TAG_BYTES)
        } finally {
            // Zeroes the full digest once its prefix has been copied out.
            full.fill(0)
        }
    }

    private companion object {
        /**
         * This prefix goes in before header and payload, which separates these tags from other
         * HMACs over the same bytes with the same key.
         */
        val FRAME_MAC_DOMAIN = "AlvoRa/transport/frame-mac/v1".toByteArray(Charsets.US_ASCII)
    }
}
