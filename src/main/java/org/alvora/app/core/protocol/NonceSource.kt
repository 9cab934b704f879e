package org.alvora.app.core.protocol

interface NonceSource {
    /**
     * This interface fixes no nonce length.
     */
    fun nextNonce(): ByteArray
}
