/*
 * Derives three 32-byte HMAC-SHA256 roots (authentication, link and discovery) for one incident
 * namespace, each keyed by a master secret and separated by its own domain label plus the
 * namespace. Discovery records get truncated 16-byte tags. Handshakes get full 32-byte directional
 * proofs from the authentication root. The link root yields the Wi-Fi Aware passphrase and
 * per-link directional keys. Every operation shares the instance monitor with close(), checks the
 * erased flag first and zeroes its temporary buffers in finally blocks, so once close() runs every
 * further call throws IllegalStateException.
 */
package org.alvora.app.core.transport

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.alvora.app.core.security.SessionKeyMaterial

/** Derived transport authority. Caller erasure zeroizes all retained roots. */
class TransportSecurityMaterial private constructor(
    val incidentNamespace: String,
    authenticationRoot: ByteArray,
    linkRoot: ByteArray,
    discoveryRoot: ByteArray,
) : AutoCloseable {
    /**
     * These are copies because fromMasterSecret zeroes the arrays it passed in as soon as the
     * constructor returns, so the instance must own separate buffers.
     */
    private val authenticationRoot = authenticationRoot.copyOf()
    private val linkRoot = linkRoot.copyOf()
    private val discoveryRoot = discoveryRoot.copyOf()
    /**
     * Set only by close(); checkUsable() reads it under the same monitor, so no operation can run
     * against roots that are half zeroed.
     */
    private var erased = false

    init {
        MeshLinkProtocol.requireValidToken(
            incidentNamespace,
            "incidentNamespace",
            MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES,
        )
        // Each root must be exactly one HMAC-SHA256 output; fromMasterSecret always produces 32
        // bytes, so a wrong size can only come from a changed caller.
        require(authenticationRoot.size == HMAC_BYTES)
        require(linkRoot.size == HMAC_BYTES)
        require(discoveryRoot.size == HMAC_BYTES)
    }

    @Synchronized
    fun signDiscovery(canonicalRecord: ByteArray): ByteArray {
        checkUsable()
        // Signing an empty record throws, whereas verifyDiscovery treats an empty record as a
        // plain mismatch.
        require(canonicalRecord.isNotEmpty()) { "canonicalRecord is required" }
        return truncatedHmac(
            key = discoveryRoot,
            outputBytes = DISCOVERY_TAG_BYTES,
            parts = *arrayOf(DISCOVERY_RECORD_DOMAIN, canonicalRecord),
        )
    }

    @Synchronized
    fun verifyDiscovery(canonicalRecord: ByteArray, tag: ByteArray): Boolean {
        checkUsable()
        // Malformed input returns false instead of throwing, so a bad record is simply rejected;
        // the tag must be exactly the 16-byte truncated length that signDiscovery emits.
        if (canonicalRecord.isEmpty() || tag.size != DISCOVERY_TAG_BYTES) return false
        val expected = truncatedHmac(
            key = discoveryRoot,
            outputBytes = DISCOVERY_TAG_BYTES,
            parts = *arrayOf(DISCOVERY_RECORD_DOMAIN, canonicalRecord),
        )
        return try {
            // MessageDigest.isEqual takes time that does not depend on where the two tags first
            // differ.
            MessageDigest.isEqual(expected, tag)
        } finally {
            expected.fill(0)
        }
    }

    /**
     * Derives the Wi-Fi Aware data path passphrase from the link root and the
     * incident namespace. It must never be persisted, logged, or placed on the wire.
     */
    @Synchronized
    internal fun deriveAwareDataPathPassphrase(): String {
        checkUsable()
        val namespace = incidentNamespace.toByteArray(Charsets.US_ASCII)
        val derived = try {
            // The 32-byte HMAC becomes 43 Base64url characters without padding, and the namespace
            // copy is zeroed even if the MAC throws.
            hmac(linkRoot, AWARE_DATA_PATH_PSK_DOMAIN, namespace)
        } finally {
            namespace.fill(0)
        }
        return try {
            Base64.getUrlEncoder().withoutPadding().encodeToString(derived)
        } finally {
            // Only the raw HMAC bytes can be cleared; the returned String is immutable and stays
            // in memory until collected.
            derived.fill(0)
        }
    }

    @Synchronized
    internal fun createHandshakeProof(
        prover: LinkHandshakeIdentity,
        proverNonce: ByteArray,
        verifier: LinkHandshakeIdentity,
        verifierNonce: ByteArray,
    ): ByteArray {
        checkUsable()
        validateHandshake(prover, proverNonce, verifier, verifierNonce)
        // The prover is written first, so a proof from A to B is a different MAC from one from B
        // to A and cannot be replayed in the reverse direction.
        val transcript = directionalTranscript(prover, proverNonce, verifier, verifierNonce)
        return try {
            hmac(authenticationRoot, HANDSHAKE_PROOF_DOMAIN, transcript)
        } finally {
            transcript.fill(0)
        }
    }

    @Synchronized
    internal fun verifyHandshakeProof(
        prover: LinkHandshakeIdentity,
        proverNonce: ByteArray,
        verifier: LinkHandshakeIdentity,
        verifierNonce: ByteArray,
        proof: ByteArray,
    ): Boolean {
        checkUsable()
        // Only a wrong proof length returns false here; a foreign namespace, a wrong protocol
        // version or a bad nonce length reaches validateHandshake inside createHandshakeProof and
        // throws IllegalArgumentException.
        if (proof.size != HANDSHAKE_PROOF_BYTES) return false
        val expected = createHandshakeProof(prover, proverNonce, verifier, verifierNonce)
        return try {
            MessageDigest.isEqual(expected, proof)
        } finally {
            expected.fill(0)
        }
    }

    @Synchronized
    internal fun deriveLinkKeys(
        local: LinkHandshakeIdentity,
        localNonce: ByteArray,
        remote: LinkHandshakeIdentity,
        remoteNonce: ByteArray,
    ): TransportLinkKeys {
        checkUsable()
        validateHandshake(local, localNonce, remote, remoteNonce)
        // With equal IDs both direction contexts below would be identical, making the outgoing and
        // incoming keys the same.
        require(local.peerId != remote.peerId) { "Peer identities must be distinct" }

        // Directional proof encodes sender before receiver. The per-link
        // transcript is canonical, so both peers derive the same value.
        val firstIsLocal = local.peerId < remote.peerId
        // For example, if local is "b" and remote is "a", firstIsLocal is false and the transcript
        // starts with "a". Peer "a" sees itself as local and also puts "a" first, so both sides
        // compute the same per-link secret.
        val canonical = if (firstIsLocal) {
            directionalTranscript(local, localNonce, remote, remoteNonce)
        } else {
            directionalTranscript(remote, remoteNonce, local, localNonce)
        }
        val perLink = try {
            hmac(linkRoot, LINK_DERIVATION_DOMAIN, canonical)
        } finally {
            canonical.fill(0)
        }

        // My outgoing context (local, remote) is byte-identical to the peer's incoming context, so
        // my sending key equals its receiving key.
        val outgoingContext = directionContext(local.peerId, remote.peerId)
        val incomingContext = directionContext(remote.peerId, local.peerId)
        return try {
            val outgoing = hmac(perLink, DIRECTION_KEY_DOMAIN, outgoingContext)
            try {
                val incoming = hmac(perLink, DIRECTION_KEY_DOMAIN, incomingContext)
                try {
                    // TransportLinkKeys gets arrays that are zeroed right after its constructor
                    // returns, so anything it keeps must be copied inside that constructor.
                    TransportLinkKeys(outgoing, incoming)
                } finally {
                    incoming.fill(0)
                }
            } finally {
                outgoing.fill(0)
            }
        } finally {
            perLink.fill(0)
            outgoingContext.fill(0)
            incomingContext.fill(0)
        }
    }

    private fun validateHandshake(
        first: LinkHandshakeIdentity,
        firstNonce: ByteArray,
        second: LinkHandshakeIdentity,
        secondNonce: ByteArray,
    ) {
        // Both identities must belong to this instance's namespace and the current protocol
        // version, and both nonces must be 32 bytes.
        require(first.incidentNamespace == incidentNamespace)
        require(second.incidentNamespace == incidentNamespace)
        require(first.protocolVersion == MeshLinkProtocol.VERSION)
        require(second.protocolVersion == MeshLinkProtocol.VERSION)
        require(firstNonce.size == HANDSHAKE_NONCE_BYTES)
        require(secondNonce.size == HANDSHAKE_NONCE_BYTES)
    }

    @Synchronized
    override fun close() {
        // Repeated close() calls are no-ops, which lets use-blocks and explicit erasure overlap.
        if (erased) return
        erased = true
        authenticationRoot.fill(0)
        linkRoot.fill(0)
        discoveryRoot.fill(0)
    }

    /**
     * Confirms both the flag and the actual zeroing of all three roots.
     */
    @Synchronized
    internal fun isErasedForTest(): Boolean =
        erased && authenticationRoot.all { it == 0.toByte() } &&
            linkRoot.all { it == 0.toByte() } &&
            discoveryRoot.all { it == 0.toByte() }

    private fun checkUsable() {
        check(!erased) { "Transport security material is erased" }
    }

    companion object {
        const val HANDSHAKE_NONCE_BYTES = 32
        const val HANDSHAKE_PROOF_BYTES = 32
        const val FRAME_TAG_BYTES = 16
        const val DISCOVERY_TAG_BYTES = 16

        /**
         * This is the HMAC-SHA256 output length, and it is also the required length for each root.
         */
        private const val HMAC_BYTES = 32
        private val AUTHENTICATION_ROOT_DOMAIN = ascii("AlvoRa/transport/auth-root/v1")
        private val LINK_ROOT_DOMAIN = ascii("AlvoRa/transport/link-root/v1")
        private val DISCOVERY_ROOT_DOMAIN = ascii("AlvoRa/transport/discovery-root/v1")
        private val HANDSHAKE_PROOF_DOMAIN = ascii("AlvoRa/transport/handshake-proof/v1")
        private val LINK_DERIVATION_DOMAIN = ascii("AlvoRa/transport/per-link/v1")
        private val DIRECTION_KEY_DOMAIN = ascii("FloodMesh/transport/direction/v1")
        private val DISCOVERY_RECORD_DOMAIN = ascii("AlvoRa/transport/discovery-record/v1")
        private val AWARE_DATA_PATH_PSK_DOMAIN = ascii("AlvoRa/transport/aware-ndp-psk/v1")

        /**
         * The namespace is validated here and again in init, because it feeds the root derivations
         * before the constructor runs.
         */
        fun fromMasterSecret(incidentNamespace: String, masterSecret: ByteArray): TransportSecurityMaterial {
            MeshLinkProtocol.requireValidToken(
                incidentNamespace,
                "incidentNamespace",
                MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES,
            )
            // Longer secrets are accepted, since HMAC takes keys of any length.
            require(masterSecret.size >= 32) { "masterSecret must contain at least 256 bits" }
            val namespace = incidentNamespace.toByteArray(Charsets.US_ASCII)
            val auth = hmac(masterSecret, AUTHENTICATION_ROOT_DOMAIN, namespace)
            val link = hmac(masterSecret, LINK_ROOT_DOMAIN, namespace)
            val discovery = hmac(masterSecret, DISCOVERY_ROOT_DOMAIN, namespace)
            return try {
                TransportSecurityMaterial(
                    incidentNamespace = incidentNamespace,
                    authenticationRoot = auth,
                    linkRoot = link,
                    discoveryRoot = discovery,
                )
            } finally {
                // Zeroing here cannot touch the new instance because its fields are copies.
                auth.fill(0)
                link.fill(0)
                discovery.fill(0)
                namespace.fill(0)
            }
        }

        internal fun fromSessionKey(sessionKey: SessionKeyMaterial): TransportSecurityMaterial =
            sessionKey.useSecretKey { secretKey ->
                val encoded = requireNotNull(secretKey.encoded) { "Session key is not exportable" }
                try {
                    fromMasterSecret(sessionKey.incidentNamespace, encoded)
                } finally {
                    encoded.fill(0)
                }
            }

        private fun ascii(value: String) = value.toByteArray(Charsets.US_ASCII)

        private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
            // A fresh Mac is created on each call, so the companion functions share no mutable
            // state and each call returns 32 bytes.
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, "HmacSHA256"))
            parts.forEach(mac::update)
            return mac.doFinal()
        }

        private fun truncatedHmac(key: ByteArray, outputBytes: Int, vararg parts: ByteArray): ByteArray {
            val full = hmac(key, *parts)
            return try {
                // copyOf keeps the first outputBytes bytes, for example 16 of the 32 for discovery
                // tags.
                full.copyOf(outputBytes)
            } finally {
                full.fill(0)
            }
        }

        private fun directionalTranscript(
            first: LinkHandshakeIdentity,
            firstNonce: ByteArray,
            second: LinkHandshakeIdentity,
            secondNonce: ByteArray,
        ): ByteArray = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(4)
                // The layout is the namespace, then the first peer ID and nonce, then the second
                // peer ID and nonce, each length-prefixed by the extension below.
                output.writeBytes(first.incidentNamespace.toByteArray(Charsets.US_ASCII))
                output.writeBytes(first.peerId.toByteArray(Charsets.UTF_8))
                output.writeBytes(firstNonce)
                output.writeBytes(second.peerId.toByteArray(Charsets.UTF_8))
                output.writeBytes(secondNonce)
            }
            bytes.toByteArray()
        }

        private fun directionContext(senderPeerId: String, receiverPeerId: String): ByteArray =
            ByteArrayOutputStream().use { bytes ->
                DataOutputStream(bytes).use { output ->
                    output.writeBytes(senderPeerId.toByteArray(Charsets.UTF_8))
                    output.writeBytes(receiverPeerId.toByteArray(Charsets.UTF_8))
                }
                bytes.toByteArray()
            }

        // Length-prefixed write so adjacent fields cannot be confused.
        private fun DataOutputStream.writeBytes(value: ByteArray) {
            // "ab" followed by "c" encodes as 00000002 'a' 'b' 00000001 'c', while "a" followed by
            // "bc" encodes as 00000001 'a' 00000002 'b' 'c', so different field boundaries never
            // collide.
            writeInt(value.size)
            write(value)
        }
    }
}
