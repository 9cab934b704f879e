/*
 * Checks a signature over the rebuilt payload; parse treats false or any exception as
 * INVALID_SIGNATURE.
 */
package org.alvora.app.core.transport.lan

fun interface LanServiceRecordVerifier {
    fun verify(canonicalRecord: ByteArray, signature: ByteArray): Boolean
}
