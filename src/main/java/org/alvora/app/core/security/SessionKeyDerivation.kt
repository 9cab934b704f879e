/*
 * Derives a per-namespace, per-epoch AES-256 session key from an incident secret in two
 * HMAC-SHA256 steps, extract then expand. It also tags the key with an identifier hashed from the
 * key and its context. The secret is reached only inside credential.useSecret. Each intermediate
 * byte array is zeroed on both success and failure paths.
 */
package org.alvora.app.core.security

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SessionKeyDerivation {
    private const val KEY_ID_BYTES = 12
    private val EXTRACT_DOMAIN = "AlvoRa/HKDF-SHA256/incident/v1|".toByteArray()
    private val EXPAND_DOMAIN = "AlvoRa/AES-256-GCM/session/v1|".toByteArray()
    private val KEY_ID_DOMAIN = "AlvoRa/key-id/v1|".toByteArray()

    /** Derives a locally held key without transmitting or returning the incident credential. */
    fun derive(credential: IncidentCredential, epoch: Long = 0L): SessionKeyMaterial {
        require(epoch >= 0) { "Key epoch must not be negative" }
        return credential.useSecret { incidentSecret ->
            val namespaceBytes = credential.namespace.toByteArray(Charsets.US_ASCII)
            // Eight big-endian bytes, so each epoch value yields a distinct info input and a
            // distinct key ID.
            val epochBytes = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(epoch).array()
            val salt = EXTRACT_DOMAIN + namespaceBytes
            val info = EXPAND_DOMAIN + namespaceBytes + epochBytes
            // Extract step: the namespace-bound salt is the HMAC key and the incident secret is
            // the message.
            val pseudorandomKey = hmacSha256(salt, incidentSecret)
            val keyBytes = try {
                // Expand step with a single counter byte 1; one 32-byte HMAC block is exactly the
                // size SessionKeyMaterial requires.
                hmacSha256(pseudorandomKey, info + byteArrayOf(1))
            } finally {
                // The pseudorandom key is zeroed whether or not the expand step throws.
                pseudorandomKey.fill(0)
            }
            val identifierBytes = try {
                // Hashing the key together with its namespace and epoch gives an ID that changes
                // whenever any of them changes.
                MessageDigest.getInstance("SHA-256")
                    .digest(KEY_ID_DOMAIN + namespaceBytes + epochBytes + keyBytes)
            } catch (error: Throwable) {
                keyBytes.fill(0)
                namespaceBytes.fill(0)
                epochBytes.fill(0)
                throw error
            }
            val keyIdentifier = try {
                // 12 bytes encode to 16 URL-safe Base64 characters without padding, which is what
                // SessionKeyMaterial's ID pattern accepts.
                Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(identifierBytes.copyOfRange(0, KEY_ID_BYTES))
            } catch (error: Throwable) {
                identifierBytes.fill(0)
                keyBytes.fill(0)
                namespaceBytes.fill(0)
                epochBytes.fill(0)
                throw error
            }
            val material = try {
                identifierBytes.fill(0)
                SessionKeyMaterial(credential.namespace, epoch, keyIdentifier, keyBytes)
            } catch (error: Throwable) {
                keyBytes.fill(0)
                namespaceBytes.fill(0)
                epochBytes.fill(0)
                throw error
            }
            // The constructor copied keyBytes, so zeroing the local array here leaves the returned
            // key intact.
            keyBytes.fill(0)
            namespaceBytes.fill(0)
            epochBytes.fill(0)
            material
        }
    }

    private fun hmacSha256(key: ByteArray, input: ByteArray): ByteArray {
        return Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal(input)
    }
}
