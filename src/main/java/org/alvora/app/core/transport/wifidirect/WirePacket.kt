package org.alvora.app.core.transport.wifidirect

import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.TransportSecurityMaterial

internal sealed interface WirePacket {
    class Hello(val identity: LinkHandshakeIdentity, nonce: ByteArray) : WirePacket {
        /**
         * Copied so later edits to the caller's array cannot change the packet; init rejects any
         * nonce that is not 32 bytes.
         */
        val nonce: ByteArray = nonce.copyOf()
        init { require(nonce.size == TransportSecurityMaterial.HANDSHAKE_NONCE_BYTES) }
    }

    class Authentication(proof: ByteArray) : WirePacket {
        /**
         * Copied so the caller cannot change the proof afterwards.
         */
        val proof: ByteArray = proof.copyOf()
        init { require(this.proof.size == TransportSecurityMaterial.HANDSHAKE_PROOF_BYTES) }
    }

    data class Data(val requestId: Long, val payload: ByteArray) : WirePacket

    data class Acknowledgement(val requestId: Long) : WirePacket
    data class Ping(val nonce: Long) : WirePacket
    data class Pong(val nonce: Long) : WirePacket
}
