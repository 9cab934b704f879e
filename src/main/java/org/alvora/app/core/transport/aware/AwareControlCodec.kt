/*
 * Converts Aware control records to and from a compact binary form that carries an authentication
 * tag. encode checks that the record is already canonical, builds a domain-prefixed canonical
 * payload, and asks the signer for a tag. It then writes the magic number, kind, length-prefixed
 * fields, version and tag. parse works in the reverse order: it decodes the structure, repeats the
 * canonical check, verifies the tag, and only then compares namespace, version and peer against
 * the local config. Both directions share canonicalize and canonicalPayload, so the two sides
 * rebuild the same signed bytes. Working copies of the tag and payload are zeroed in finally
 * blocks.
 */
package org.alvora.app.core.transport.aware

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.alvora.app.core.transport.MeshLinkProtocol
import org.alvora.app.core.transport.TransportSecurityMaterial

/**
 * Deterministic, length-delimited wire codec for Aware control records. The
 * authentication tag covers a domain-separated canonical payload of the record.
 */
object AwareControlCodec {
    /**
     * encode throws IllegalArgumentException above this size, and parse returns OVERSIZED before
     * reading any field.
     */
    const val MAX_WIRE_BYTES: Int = 255

    /**
     * A canonical instance id is exactly 32 hex characters, so valid values always sit at this
     * cap.
     */
    const val MAX_INSTANCE_ID_UTF8_BYTES: Int = 32

    /**
     * This is written only into canonicalPayload and never onto the wire, so it sits at the start
     * of the signed bytes on both sides without costing wire space.
     */
    private val CANONICAL_DOMAIN =
        "AlvoRa/Aware-control/v1".toByteArray(Charsets.US_ASCII)
    /**
     * The pattern needs exactly 32 lowercase hex digits, so uppercase, shorter or longer values
     * fail canonicalize.
     */
    private val INSTANCE_OR_NONCE = Regex("[0-9a-f]{32}")

    private const val MAGIC = 0x464D4131 // FMA1
    /**
     * This is the read cap for the nonce; combined with the regex, a canonical nonce is either
     * empty or exactly 32 bytes.
     */
    private const val TRANSACTION_NONCE_HEX_CHARS = 32

    fun encode(
        record: AwareControlRecord,
        signer: AwareControlSigner,
    ): ByteArray {
        // canonicalize trims and validates every field, so untrimmed input fails the equality
        // check. For example, a peerId of " a" is refused rather than sent as "a".
        val canonicalRecord = canonicalize(record)
        require(canonicalRecord == record) {
            "Aware control record must already be canonical"
        }

        val canonical = canonicalPayload(canonicalRecord)
        // The signer gets a copy, so zeroing canonical in the finally block leaves the bytes it
        // was handed unchanged.
        val tag = signer.sign(canonical.copyOf())
        // The wire stores the tag length in one byte, and parse accepts only this exact size, so
        // any other tag could never round-trip.
        require(tag.size == TransportSecurityMaterial.DISCOVERY_TAG_BYTES) {
            "Aware control authentication tag has the wrong size"
        }

        try {
            val output = ByteArrayOutputStream()
            // Field order must match both parse and canonicalPayload. A ByteArray argument selects
            // the private writeBytes extension, which adds a 2-byte length, rather than
            // DataOutputStream.writeBytes(String). A DISCOVERY record with an 8-byte peerId and a
            // 10-byte namespace takes 4+1+10+12+4+34+2+2+2+1 = 72 bytes plus the tag.
            DataOutputStream(output).use { data ->
                data.writeInt(MAGIC)
                data.writeByte(canonicalRecord.kind.wireValue)
                data.writeBytes(canonicalRecord.peerId.toByteArray(Charsets.UTF_8))
                data.writeBytes(canonicalRecord.incidentNamespace.toByteArray(Charsets.UTF_8))
                data.writeInt(canonicalRecord.protocolVersion)
                data.writeBytes(canonicalRecord.instanceId.toByteArray(Charsets.UTF_8))
                data.writeBytes(canonicalRecord.targetPeerId.toByteArray(Charsets.UTF_8))
                data.writeBytes(canonicalRecord.targetInstanceId.toByteArray(Charsets.UTF_8))
                data.writeBytes(canonicalRecord.transactionNonce.toByteArray(Charsets.US_ASCII))
                data.writeByte(tag.size)
                data.write(tag)
            }

            val result = output.toByteArray()
            // The size is known only after encoding, and if this check throws, the finally block
            // still zeroes the tag and payload.
            require(result.size <= MAX_WIRE_BYTES) {
                "Aware control record exceeds the wire limit"
            }
            return result
        } finally {
            // This runs on success and on any exception thrown above.
            tag.fill(0)
            canonical.fill(0)
        }
    }

    /**
     * The authentication tag is verified before the namespace, protocol
     * version and self-origin of the record are checked.
     */
    fun parse(
        wire: ByteArray?,
        config: AwareTransportConfig,
        verifier: AwareControlVerifier,
    ): AwareControlParseResult {
        // A null or empty input is treated as malformed, not as a separate case.
        if (wire == null || wire.isEmpty()) {
            return rejected(AwareControlRejection.MALFORMED)
        }
        if (wire.size > MAX_WIRE_BYTES) {
            return rejected(AwareControlRejection.OVERSIZED)
        }

        val decoded = try {
            // Any exception in this block becomes MALFORMED through the catch below: a wrong
            // magic, an unknown kind, a bad length, or an EOFException from truncated input.
            DataInputStream(ByteArrayInputStream(wire)).use { data ->
                require(data.readInt() == MAGIC) {
                    "Wrong magic"
                }
                // fromWire returns null for an unrecognized kind byte, and that null is turned
                // into an exception here.
                val kind = AwareControlKind.fromWire(data.readUnsignedByte())
                    ?: throw IllegalArgumentException("Unknown control kind")
                val peerId = data.readString(
                    MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES,
                )
                val incidentNamespace = data.readString(
                    MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES,
                )
                // Version is checked only after authentication, so an
                // incompatible version is reported as PROTOCOL_MISMATCH.
                val protocolVersion = data.readInt()
                // instanceId is read with allowEmpty false, so a zero length prefix fails here,
                // while the three following fields may be empty.
                val instanceId = data.readString(MAX_INSTANCE_ID_UTF8_BYTES)
                val targetPeerId = data.readString(
                    MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES,
                    allowEmpty = true,
                )
                val targetInstanceId = data.readString(
                    MAX_INSTANCE_ID_UTF8_BYTES,
                    allowEmpty = true,
                )
                val transactionNonce = data.readString(
                    TRANSACTION_NONCE_HEX_CHARS,
                    allowEmpty = true,
                )
                // The length byte must equal the constant exactly; any other value is malformed
                // even if enough bytes follow.
                val tagLength = data.readUnsignedByte()
                require(
                    tagLength == TransportSecurityMaterial.DISCOVERY_TAG_BYTES,
                ) {
                    "Wrong authentication tag size"
                }
                val tag = ByteArray(tagLength)
                data.readFully(tag)
                // ByteArrayInputStream reports the remaining byte count, so any bytes after the
                // tag reject the record.
                require(data.available() == 0) {
                    "Trailing bytes"
                }
                Decoded(
                    record = AwareControlRecord(
                        kind = kind,
                        peerId = peerId,
                        incidentNamespace = incidentNamespace,
                        protocolVersion = protocolVersion,
                        instanceId = instanceId,
                        targetPeerId = targetPeerId,
                        targetInstanceId = targetInstanceId,
                        transactionNonce = transactionNonce,
                    ),
                    authenticationTag = tag,
                )
            }
        } catch (_: Exception) {
            return rejected(AwareControlRejection.MALFORMED)
        }

        // Structurally valid records can still fail here, for example uppercase hex, padded
        // strings, or a DISCOVERY record that carries a target. The tag is zeroed on this path
        // because verification never runs.
        val canonicalRecord = try {
            canonicalize(decoded.record).also { canonical ->
                require(canonical == decoded.record) {
                    "Non-canonical control record"
                }
            }
        } catch (_: IllegalArgumentException) {
            decoded.authenticationTag.fill(0)
            return rejected(AwareControlRejection.MALFORMED)
        }

        // The payload is rebuilt from the decoded fields rather than sliced from the wire, so it
        // matches what encode signed only if the field bytes are identical.
        val canonical = canonicalPayload(canonicalRecord)
        val valid = try {
            // An exception thrown by the verifier counts as a failed check and leads to
            // INVALID_AUTHENTICATION_TAG.
            runCatching {
                verifier.verify(canonical.copyOf(), decoded.authenticationTag.copyOf())
            }.getOrDefault(false)
        } finally {
            canonical.fill(0)
            decoded.authenticationTag.fill(0)
        }
        if (!valid) {
            return rejected(AwareControlRejection.INVALID_AUTHENTICATION_TAG)
        }

        // These checks run only for authenticated records and in this order. A record with a
        // foreign namespace, a wrong version and the local peerId is reported as
        // NAMESPACE_MISMATCH.
        return when {
            canonicalRecord.incidentNamespace != config.incidentNamespace -> {
                rejected(AwareControlRejection.NAMESPACE_MISMATCH)
            }
            canonicalRecord.protocolVersion != AwareTransportConfig.PROTOCOL_VERSION -> {
                rejected(AwareControlRejection.PROTOCOL_MISMATCH)
            }
            canonicalRecord.peerId == config.localPeerId -> {
                rejected(AwareControlRejection.SELF_RECORD)
            }
            else -> AwareControlParseResult.Accepted(canonicalRecord)
        }
    }

    /**
     * Because this re-canonicalizes, it throws on invalid records. Its layout is the wire layout
     * without the magic and tag, starting with the length-prefixed domain bytes.
     */
    internal fun canonicalPayload(record: AwareControlRecord): ByteArray {
        val canonicalRecord = canonicalize(record)
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeBytes(CANONICAL_DOMAIN)
            data.writeByte(canonicalRecord.kind.wireValue)
            data.writeBytes(canonicalRecord.peerId.toByteArray(Charsets.UTF_8))
            data.writeBytes(canonicalRecord.incidentNamespace.toByteArray(Charsets.UTF_8))
            data.writeInt(canonicalRecord.protocolVersion)
            data.writeBytes(canonicalRecord.instanceId.toByteArray(Charsets.UTF_8))
            data.writeBytes(canonicalRecord.targetPeerId.toByteArray(Charsets.UTF_8))
            data.writeBytes(canonicalRecord.targetInstanceId.toByteArray(Charsets.UTF_8))
            data.writeBytes(canonicalRecord.transactionNonce.toByteArray(Charsets.US_ASCII))
        }
        return output.toByteArray()
    }

    /**
     * Returns a copy with every string field trimmed while keeping kind and protocolVersion. The
     * first failed requirement throws.
     */
    private fun canonicalize(
        record: AwareControlRecord,
    ): AwareControlRecord {
        val peerId = record.peerId.trim()
        val incidentNamespace = record.incidentNamespace.trim()
        val instanceId = record.instanceId.trim()
        val targetPeerId = record.targetPeerId.trim()
        val targetInstanceId = record.targetInstanceId.trim()
        val transactionNonce = record.transactionNonce.trim()

        MeshLinkProtocol.requireValidToken(
            peerId,
            "peerId",
            MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES,
        )
        MeshLinkProtocol.requireValidToken(
            incidentNamespace,
            "incidentNamespace",
            MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES,
        )
        MeshLinkProtocol.requireValidToken(
            instanceId,
            "instanceId",
            MAX_INSTANCE_ID_UTF8_BYTES,
        )
        require(INSTANCE_OR_NONCE.matches(instanceId)) {
            "instanceId must encode 128 random bits as lowercase hex"
        }

        when (record.kind) {
            // DISCOVERY carries no target, so all three of these fields must be empty after
            // trimming.
            AwareControlKind.DISCOVERY -> {
                require(
                    targetPeerId.isEmpty() &&
                        targetInstanceId.isEmpty() &&
                        transactionNonce.isEmpty(),
                ) {
                    "Discovery records cannot carry a target or transaction nonce"
                }
            }
            // Both connect kinds need a valid target peer plus a target instance and a nonce that
            // each match the 32-digit hex pattern.
            AwareControlKind.CONNECT_REQUEST,
            AwareControlKind.CONNECT_READY,
            -> {
                MeshLinkProtocol.requireValidToken(
                    targetPeerId,
                    "targetPeerId",
                    MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES,
                )
                MeshLinkProtocol.requireValidToken(
                    targetInstanceId,
                    "targetInstanceId",
                    MAX_INSTANCE_ID_UTF8_BYTES,
                )
                require(INSTANCE_OR_NONCE.matches(targetInstanceId)) {
                    "targetInstanceId must be lowercase 128-bit hex"
                }
                require(INSTANCE_OR_NONCE.matches(transactionNonce)) {
                    "transactionNonce must be lowercase 128-bit hex"
                }
            }
        }
        // Zero and negative versions are malformed, while positive but unsupported versions are
        // reported later by parse as PROTOCOL_MISMATCH.
        require(record.protocolVersion > 0) {
            "protocolVersion must be positive"
        }

        return record.copy(
            peerId = peerId,
            incidentNamespace = incidentNamespace,
            instanceId = instanceId,
            targetPeerId = targetPeerId,
            targetInstanceId = targetInstanceId,
            transactionNonce = transactionNonce,
        )
    }

    // Writes an unsigned 16-bit length prefix followed by the bytes.
    private fun DataOutputStream.writeBytes(value: ByteArray) {
        // writeShort keeps only the low 16 bits, so this 65535 cap stops a longer array from
        // writing a wrapped length.
        require(value.size <= Short.MAX_VALUE.toInt() * 2 + 1)
        writeShort(value.size)
        write(value)
    }

    private fun DataInputStream.readString(
        maximumBytes: Int,
        allowEmpty: Boolean = false,
    ): String {
        // The 2-byte prefix is read as unsigned, so values from 0 to 65535 are possible.
        val length = readUnsignedShort()
        val minimum = if (allowEmpty) 0 else 1
        // Checking available() before allocating stops a forged prefix from forcing a large array.
        // For example, a prefix of 20 with only 5 bytes left fails here.
        require(length in minimum..maximumBytes && length <= available()) {
            "String length is out of range"
        }
        val bytes = ByteArray(length)
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun rejected(
        reason: AwareControlRejection,
    ): AwareControlParseResult.Rejected = AwareControlParseResult.Rejected(reason)

    /**
     * Keeps the raw tag next to the record so that parse can zero it on every path after decoding.
     */
    private data class Decoded(
        val record: AwareControlRecord,
        val authenticationTag: ByteArray,
    )
}
