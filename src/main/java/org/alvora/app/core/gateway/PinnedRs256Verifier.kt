/*
 * Checks control-center signatures against one pinned RSA key and key ID. The DER key, given
 * directly or decoded by fromPem, must parse as X.509 with a modulus of at least 2048 bits. verify
 * accepts only when the key ID matches and SHA256withRSA verification of the canonical bytes
 * passes.
 */
package org.alvora.app.core.gateway

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class PinnedRs256Verifier(
    private val pinnedKeyId: String,
    publicKeyDer: ByteArray,
) : ControlCenterSignatureVerifier {
    private val publicKey: PublicKey

    init {
        val factory = KeyFactory.getInstance("RSA")
        // Parses a copy of the DER bytes, so the caller may clear its array afterwards, as fromPem
        // does.
        val candidate = factory.generatePublic(X509EncodedKeySpec(publicKeyDer.copyOf()))
        require((candidate as? RSAPublicKey)?.modulus?.bitLength()?.let { it >= 2048 } == true) {
            "Pinned control-center RSA key must be at least 2048 bits"
        }
        publicKey = candidate
        // The key ID length is bounded in UTF-8 bytes, 1 to 128, not in characters.
        require(pinnedKeyId.toByteArray(StandardCharsets.UTF_8).size in 1..128)
    }

    override fun verify(
        keyId: String,
        canonical: ByteArray,
        signature: ByteArray,
    ): Boolean {
        // A key ID mismatch returns false before any signature check runs.
        if (keyId != pinnedKeyId) return false
        return Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(canonical)
            verify(signature)
        }
    }

    companion object {
        fun fromPem(
            pinnedKeyId: String,
            pem: String,
        ): PinnedRs256Verifier {
            val der = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .filterNot(Char::isWhitespace)
                .also { require(it.isNotEmpty()) }
                .let {
                    try {
                        Base64.getDecoder().decode(it)
                    } catch (failure: IllegalArgumentException) {
                        throw IllegalArgumentException("Invalid pinned RSA public key PEM", failure)
                    }
                }
            return try {
                PinnedRs256Verifier(pinnedKeyId, der)
            } finally {
                // The decoded DER is zeroed whether construction succeeds or throws.
                der.fill(0)
            }
        }
    }
}
