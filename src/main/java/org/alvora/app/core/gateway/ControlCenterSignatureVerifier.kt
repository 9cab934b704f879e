/*
 * Checks a control-center signature over canonical receipt bytes under a key id. decodeReceipt
 * treats a false result and a thrown exception alike as unverified.
 */
package org.alvora.app.core.gateway

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import kotlin.jvm.Throws

fun interface ControlCenterSignatureVerifier {
    /**
     * Declares the checked exceptions for Java callers; decodeReceipt catches them through
     * runCatching.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verify(keyId: String, canonical: ByteArray, signature: ByteArray): Boolean
}
