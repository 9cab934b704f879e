/*
 * Functional interface supplying nonce bytes, so callers may pass a lambda.
 */
package org.alvora.app.core.protocol

fun interface NonceSource {
    fun nextNonce(): ByteArray
}
