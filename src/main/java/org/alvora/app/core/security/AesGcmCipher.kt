/*
 * Seals and opens byte payloads with AES-GCM under a session key, using a 12-byte nonce and a
 * 16-byte tag. encrypt draws a random nonce and delegates to encryptWithNonce, which leaves nonce
 * uniqueness to its caller. decrypt checks sizes and turns tag failures into
 * CryptoAuthenticationException. The key is only touched inside SessionKeyMaterial.useSecretKey,
 * and SealedBox copies its arrays on the way in and out.
 */
package org.alvora.app.core.security

import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Thin, explicit JCA wrapper for session-key AES-GCM.
 *
 * The caller must select the associated data. This object only enforces the
 * primitive's fixed safety parameters: a 96-bit nonce and a 128-bit
 * authentication tag. Nonces must never be reused with the same key.
 */
object AesGcmCipher {
    const val NONCE_BYTES: Int = 12
    const val TAG_BYTES: Int = 16

    /**
     * GCMParameterSpec takes the tag length in bits: 16 bytes times 8 gives 128.
     */
    private const val TAG_BITS: Int = TAG_BYTES * Byte.SIZE_BITS

    /**
     * Copies on construction and on every read, so callers cannot change the stored nonce or
     * ciphertext.
     */
    class SealedBox(
        nonce: ByteArray,
        ciphertext: ByteArray,
    ) {
        private val nonceBytes = nonce.copyOf()
        private val ciphertextBytes = ciphertext.copyOf()

        val nonce: ByteArray get() = nonceBytes.copyOf()
        val ciphertext: ByteArray get() = ciphertextBytes.copyOf()
    }

    fun encrypt(
        key: SessionKeyMaterial,
        plaintext: ByteArray,
        aad: ByteArray,
        random: SecureRandom = SecureRandom(),
    ): SealedBox {
        // Each call draws a fresh random nonce.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        return encryptWithNonce(key, plaintext, aad, nonce)
    }

    fun encryptWithNonce(
        key: SessionKeyMaterial,
        plaintext: ByteArray,
        aad: ByteArray,
        nonce: ByteArray,
    ): SealedBox {
        require(nonce.size == NONCE_BYTES) { "AES-GCM nonce must contain $NONCE_BYTES bytes" }
        val ciphertext =
            key.useSecretKey { secretKey ->
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, nonce))
                // AAD must be added before doFinal. decrypt must receive the same bytes, or the
                // tag check fails.
                cipher.updateAAD(aad)
                // The JCA GCM output is the ciphertext followed by the tag, so it is 16 bytes
                // longer than the plaintext.
                cipher.doFinal(plaintext)
            }
        return SealedBox(nonce = nonce, ciphertext = ciphertext)
    }

    @Throws(CryptoAuthenticationException::class)
    fun decrypt(
        key: SessionKeyMaterial,
        sealedBox: SealedBox,
        aad: ByteArray,
    ): ByteArray {
        val nonce = sealedBox.nonce
        val ciphertext = sealedBox.ciphertext
        require(nonce.size == NONCE_BYTES) { "AES-GCM nonce must contain $NONCE_BYTES bytes" }
        // Anything shorter than the tag cannot hold it. Empty plaintext seals to exactly 16 bytes.
        require(ciphertext.size >= TAG_BYTES) { "AES-GCM ciphertext is truncated" }

        return try {
            key.useSecretKey { secretKey ->
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, nonce))
                cipher.updateAAD(aad)
                cipher.doFinal(ciphertext)
            }
        } catch (failure: AEADBadTagException) {
            // Only tag mismatches are rewrapped; other failures propagate unchanged.
            throw CryptoAuthenticationException("AES-GCM authentication failed", failure)
        }
    }
}
