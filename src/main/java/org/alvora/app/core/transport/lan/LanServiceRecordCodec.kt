/*
 * Converts a LAN discovery record into signed DNS-SD TXT attributes and back again. encode
 * canonicalizes the record by trimming and validating its tokens, version and port, then signs
 * canonicalPayload with the supplied signer. It emits six attributes, with the signature as
 * unpadded URL-safe Base64. parse works in reverse: it checks the key set and size limits,
 * requires canonical text, and decodes and verifies the signature over the rebuilt payload. Only
 * after that does it compare namespace, protocol, port and peer id with the local config, and each
 * failure becomes a Rejected result instead of an exception.
 */
package org.alvora.app.core.transport.lan

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Base64
import org.alvora.app.core.transport.MeshLinkProtocol

internal object LanServiceRecordCodec {
    const val ATTR_PEER_ID = "id"
    const val ATTR_NAMESPACE = "ns"
    const val ATTR_PROTOCOL = "v"
    const val ATTR_LISTEN_PORT = "p"
    const val ATTR_INSTANCE_ID = "x"
    const val ATTR_SIGNATURE = "s"

    private const val MAX_ATTRIBUTE_VALUE_UTF8_BYTES = 240
    private const val MAX_TOTAL_ATTRIBUTE_UTF8_BYTES = 1_024
    private const val MAX_INSTANCE_ID_UTF8_BYTES = 64
    private const val MAX_SIGNATURE_BYTES = 96
    /**
     * Base64 length of the largest signature: (96 + 2) / 3 = 32 groups of 4 chars, so 128 chars;
     * 96 divides by 3, so padding adds nothing.
     */
    private const val MAX_ENCODED_SIGNATURE_CHARS =
        ((MAX_SIGNATURE_BYTES + 2) / 3) * 4
    /**
     * parse compares the incoming key set with this set for equality, so any missing or extra key
     * is rejected.
     */
    private val EXPECTED_KEYS = setOf(
        ATTR_PEER_ID,
        ATTR_NAMESPACE,
        ATTR_PROTOCOL,
        ATTR_LISTEN_PORT,
        ATTR_INSTANCE_ID,
        ATTR_SIGNATURE,
    )

    fun encode(
        record: LanServiceRecord,
        signer: LanServiceRecordSigner,
    ): Map<String, String> {
        val canonical = canonicalize(record)
        // The signer gets its own copy of the payload bytes, which are exactly the bytes parse
        // later rebuilds for verification.
        val signature = signer.sign(canonicalPayload(canonical).copyOf())
        // Holds encode to the same 1..96 byte range that parse accepts, throwing
        // IllegalArgumentException otherwise.
        require(signature.size in 1..MAX_SIGNATURE_BYTES) {
            "Invalid discovery signature size"
        }
        val encodedSignature = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(signature)
        val attributes = linkedMapOf(
            ATTR_PEER_ID to canonical.peerId,
            ATTR_NAMESPACE to canonical.incidentNamespace,
            ATTR_PROTOCOL to canonical.protocolVersion.toString(),
            ATTR_LISTEN_PORT to canonical.listenPort.toString(),
            ATTR_INSTANCE_ID to canonical.instanceId,
            ATTR_SIGNATURE to encodedSignature,
        )
        // encode throws here rather than publish attributes that parse would reject as OVERSIZED.
        require(attributesFit(attributes)) {
            "DNS-SD TXT attributes exceed the encoded limit"
        }
        return attributes
    }

    fun parse(
        attributes: Map<String, String>,
        config: LanTransportConfig,
        resolvedServicePort: Int,
        verifier: LanServiceRecordVerifier,
    ): LanServiceRecordParseResult {
        // The key check runs before any value is read, so a wrong key set is MALFORMED even when
        // it is also too large.
        if (attributes.keys != EXPECTED_KEYS) {
            return rejected(LanServiceRecordRejection.MALFORMED)
        }
        if (!attributesFit(attributes)) {
            return rejected(LanServiceRecordRejection.OVERSIZED)
        }
        val peerId = attributes[ATTR_PEER_ID]
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        val namespace = attributes[ATTR_NAMESPACE]
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        val rawProtocol = attributes[ATTR_PROTOCOL]
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        val rawPort = attributes[ATTR_LISTEN_PORT]
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        val instanceId = attributes[ATTR_INSTANCE_ID]
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        val rawSignature = attributes[ATTR_SIGNATURE]
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        val protocolVersion = rawProtocol.toIntOrNull()
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        val listenPort = rawPort.toIntOrNull()
            ?: return rejected(LanServiceRecordRejection.MALFORMED)
        // Numbers must be in their canonical decimal form (no signs, no leading zeros).
        if (
            rawProtocol != protocolVersion.toString() ||
            rawPort != listenPort.toString()
        ) {
            return rejected(LanServiceRecordRejection.MALFORMED)
        }

        // canonicalize trims, but the check inside also requires the received text to be unchanged
        // by trimming, so " peer" is refused and the verified bytes match exactly what was
        // advertised; both failures surface as IllegalArgumentException and become MALFORMED.
        val record = try {
            canonicalize(
                LanServiceRecord(
                    peerId = peerId,
                    incidentNamespace = namespace,
                    protocolVersion = protocolVersion,
                    listenPort = listenPort,
                    instanceId = instanceId,
                )
            ).also { canonical ->
                require(
                    canonical.peerId == peerId &&
                        canonical.incidentNamespace == namespace &&
                        canonical.instanceId == instanceId
                ) {
                    "Non-canonical discovery record"
                }
            }
        } catch (_: IllegalArgumentException) {
            return rejected(LanServiceRecordRejection.MALFORMED)
        }
        val signature = try {
            // Length is checked before decoding, so overlong text reports OVERSIZED rather than
            // MALFORMED; this return leaves parse from inside the try.
            if (rawSignature.length > MAX_ENCODED_SIGNATURE_CHARS) {
                return rejected(LanServiceRecordRejection.OVERSIZED)
            }
            // The URL decoder accepts input with or without padding and throws
            // IllegalArgumentException on characters outside the URL-safe alphabet.
            Base64.getUrlDecoder().decode(rawSignature)
        } catch (_: IllegalArgumentException) {
            return rejected(LanServiceRecordRejection.MALFORMED)
        }
        if (signature.size !in 1..MAX_SIGNATURE_BYTES) {
            return rejected(LanServiceRecordRejection.MALFORMED)
        }
        // Any exception from the verifier counts as a failed verification, not as a crash of
        // parse.
        val isAuthentic = try {
            verifier.verify(canonicalPayload(record), signature.copyOf())
        } catch (_: Throwable) {
            false
        }
        if (!isAuthentic) return rejected(LanServiceRecordRejection.INVALID_SIGNATURE)
        // The policy checks run only after the signature verifies, so a forged record reports
        // INVALID_SIGNATURE even if its namespace also differs.
        if (record.incidentNamespace != config.incidentNamespace) {
            return rejected(LanServiceRecordRejection.NAMESPACE_MISMATCH)
        }
        if (record.protocolVersion != config.protocolVersion) {
            return rejected(LanServiceRecordRejection.PROTOCOL_MISMATCH)
        }
        // The advertised port must equal the port the discovery layer resolved, and a resolved
        // port outside 1..MAX_PORT is always a mismatch.
        if (resolvedServicePort !in 1..LanTransportConfig.MAX_PORT || record.listenPort != resolvedServicePort) {
            return rejected(LanServiceRecordRejection.PORT_MISMATCH)
        }
        // A record carrying the local peer id is refused last, after it has passed every other
        // check.
        if (record.peerId == config.localPeerId) {
            return rejected(LanServiceRecordRejection.SELF_RECORD)
        }
        return LanServiceRecordParseResult.Accepted(record)
    }

    // Domain-separated, length-prefixed encoding of the record that is signed and verified.
    internal fun canonicalPayload(record: LanServiceRecord): ByteArray {
        // Canonicalizing again means the same trimmed fields give identical bytes in encode and
        // parse; invalid fields throw IllegalArgumentException.
        val canonical = canonicalize(record)
        return ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeBytes(CANONICAL_DOMAIN)
                output.writeBytes(canonical.peerId.toByteArray(Charsets.UTF_8))
                output.writeBytes(
                    canonical.incidentNamespace.toByteArray(Charsets.UTF_8),
                )
                output.writeInt(canonical.protocolVersion)
                output.writeInt(canonical.listenPort)
                output.writeBytes(
                    canonical.instanceId.toByteArray(Charsets.UTF_8),
                )
            }
            bytes.toByteArray()
        }
    }

    /**
     * Trims the three text fields, validates them and the numbers, and returns a copy; it throws
     * IllegalArgumentException for any invalid field.
     */
    private fun canonicalize(record: LanServiceRecord): LanServiceRecord {
        val peerId = record.peerId.trim()
        val namespace = record.incidentNamespace.trim()
        val instanceId = record.instanceId.trim()
        MeshLinkProtocol.requireValidToken(peerId, "peerId", MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES)
        MeshLinkProtocol.requireValidToken(
            namespace,
            "incidentNamespace",
            MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES,
        )
        MeshLinkProtocol.requireValidToken(
            instanceId,
            "instanceId",
            MAX_INSTANCE_ID_UTF8_BYTES,
        )
        require(record.protocolVersion > 0) { "protocolVersion must be positive" }
        require(record.listenPort in 1..LanTransportConfig.MAX_PORT) { "listenPort is out of range" }
        return record.copy(
            peerId = peerId,
            incidentNamespace = namespace,
            instanceId = instanceId,
        )
    }

    // Counts each TXT entry as "key=value" bytes against the per-value and total limits.
    private fun attributesFit(attributes: Map<String, String>): Boolean {
        // More entries than expected keys fails at once, before any bytes are counted.
        if (attributes.size > EXPECTED_KEYS.size) return false
        var encodedBytes = 0
        for ((key, value) in attributes) {
            // Each entry counts key bytes, plus 1 for '=', plus value bytes: "p" with "8080" adds
            // 1 + 1 + 4 = 6.
            val keyBytes = key.toByteArray(Charsets.US_ASCII).size
            val valueBytes = value.toByteArray(Charsets.UTF_8).size
            if (valueBytes > MAX_ATTRIBUTE_VALUE_UTF8_BYTES) return false
            encodedBytes += keyBytes + 1 + valueBytes
            if (encodedBytes > MAX_TOTAL_ATTRIBUTE_UTF8_BYTES) return false
        }
        return true
    }

    @Throws(IOException::class)
    private fun DataOutputStream.writeBytes(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    private fun rejected(
        reason: LanServiceRecordRejection,
    ): LanServiceRecordParseResult.Rejected = LanServiceRecordParseResult.Rejected(reason)

    /**
     * Written first in every payload, so changing it changes every signature and records signed
     * with the old value stop verifying.
     */
    private val CANONICAL_DOMAIN =
        "AlvoRa/LAN-NSD/v1".toByteArray(Charsets.US_ASCII)
}
