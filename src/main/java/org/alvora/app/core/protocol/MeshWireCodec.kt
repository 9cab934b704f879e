/*
 * Turns a mesh message into one binary frame and back, with the routing metadata left readable but
 * bound to the encrypted payload. encode serializes the payload and the header to JSON and builds
 * the prefix plus header. It takes a nonce from the injected source and seals the payload with
 * that prefix and header as associated data. It then appends the nonce, the ciphertext length and
 * the ciphertext. decode checks each field in wire order, matches the header against the session
 * key before decrypting, then parses the payload by the type the header names. Both directions
 * enforce the header, payload, text and frame limits.
 */
package org.alvora.app.core.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.UUID
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.model.TargetType
import org.alvora.app.core.security.AesGcmCipher
import org.alvora.app.core.security.CryptoAuthenticationException
import org.alvora.app.core.security.SessionKeyMaterial
import org.json.JSONException
import org.json.JSONObject

/**
 * Binary codec for encrypted mesh messages.
 *
 * The fixed prefix and the canonical JSON header form the authenticated header, which is passed to
 * AES-GCM as associated data while the canonical JSON payload is encrypted.
 *
 * Frame layout:
 * magic:int, version:uint8, flags:uint8, headerLength:uint16, headerJson,
 * nonce:bytes[12], ciphertextLength:int, ciphertext.
 */
class MeshWireCodec(
    private val nonceSource: NonceSource = secureNonceSource(),
) {
    companion object {
        /**
         * Whole-frame bound: encode rejects larger output only after building it, and decode
         * rejects larger input before reading a single field.
         */
        const val MAX_FRAME_BYTES = 64 * 1024
        /**
         * Counted in UTF-8 bytes, not characters, on both send and receive; 6000 characters that
         * each take 3 bytes come to 18000 bytes and are rejected.
         */
        const val MAX_TEXT_BYTES = 16 * 1024

        private const val MAGIC = 0x46_4D_57_31 // "FMW1"
        /**
         * Written as one unsigned byte, and decode accepts only this exact value.
         */
        private const val VERSION = 1
        private const val HEADER_SCHEMA_VERSION = 1
        private const val PAYLOAD_SCHEMA_VERSION = 1
        /**
         * 4 bytes of magic, 1 of version, 1 of flags and 2 of header length; decode reads the
         * fields in this order and copies exactly this many bytes plus the header as associated
         * data.
         */
        private const val HEADER_PREFIX_BYTES = 8
        private const val NONCE_BYTES = 12
        /**
         * Used only in length bounds here: decode expects the ciphertext to be the encrypted
         * payload followed by this 16-byte tag, so its minimum is 16 + 2.
         */
        private const val TAG_BYTES = 16
        // Prefix, minimal header, nonce, ciphertext length, tag and minimal payload.
        private const val MIN_FRAME_BYTES =
            HEADER_PREFIX_BYTES + 2 + NONCE_BYTES + Int.SIZE_BYTES + TAG_BYTES + 2
        /**
         * Fits the uint16 length field, whose maximum is 65535, so writeShort never truncates an
         * accepted size.
         */
        private const val MAX_HEADER_BYTES = 4 * 1024
        /**
         * The largest payload plus tag (49168), the largest header (4096), the prefix (8), the
         * nonce (12) and the length field (4) total 53288 bytes.
         */
        private const val MAX_PAYLOAD_BYTES = 48 * 1024

        /**
         * One SecureRandom serves every nonce from this source, and each call fills a fresh
         * 12-byte array with random bytes.
         */
        private fun secureNonceSource(): NonceSource {
            val random = SecureRandom()
            return NonceSource {
                ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
            }
        }
    }

    /**
     * Fails with ProtocolFormatException for every problem it detects. The incident is checked
     * first, then the payload size, then the header size, so a bad payload is reported before the
     * header is built. The lower bound of 2 is the length of an empty JSON object.
     */
    fun encode(message: MeshMessage, key: SessionKeyMaterial): ByteArray {
        if (message.incidentNamespace != key.incidentNamespace) {
            throw ProtocolFormatException("Message and session key belong to different incidents")
        }
        val payloadBytes = encodePayload(message.payload)
        if (payloadBytes.size !in 2..MAX_PAYLOAD_BYTES) {
            throw ProtocolFormatException("Encoded payload is outside the configured limit")
        }
        val headerBytes = encodeHeader(message, key)
        if (headerBytes.size !in 2..MAX_HEADER_BYTES) {
            throw ProtocolFormatException("Encoded header is outside the configured limit")
        }

        // Built once because the same bytes are written into the frame and passed as associated
        // data, so any change to the prefix or header in transit makes decryption fail.
        val authenticatedHeader = ByteArrayOutputStream(HEADER_PREFIX_BYTES + headerBytes.size).use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeInt(MAGIC)
                output.writeByte(VERSION)
                // Flags byte is always zero; decode rejects any other value.
                output.writeByte(0)
                output.writeShort(headerBytes.size)
                output.write(headerBytes)
            }
            buffer.toByteArray()
        }
        val nonce = nonceSource.nextNonce()
        // Guards against a NonceSource implementation that returns a wrong-length array, which
        // would break decode's fixed 12-byte read.
        if (nonce.size != NONCE_BYTES) {
            throw ProtocolFormatException("Nonce source returned an invalid AES-GCM nonce")
        }
        // Every exception from the cipher is wrapped, so callers only ever see
        // ProtocolFormatException.
        val sealed = try {
            AesGcmCipher.encryptWithNonce(key, payloadBytes, authenticatedHeader, nonce)
        } catch (failure: Exception) {
            throw ProtocolFormatException("Unable to encrypt message", failure)
        }
        return ByteArrayOutputStream(
            authenticatedHeader.size + NONCE_BYTES + Int.SIZE_BYTES + sealed.ciphertext.size,
        ).use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.write(authenticatedHeader)
                // The nonce returned in the sealed box is what goes on the wire, and decode reads
                // it back into a SealedBox.
                output.write(sealed.nonce)
                // decode requires this value to equal exactly the bytes left after it.
                output.writeInt(sealed.ciphertext.size)
                output.write(sealed.ciphertext)
            }
            buffer.toByteArray()
        }.also { frame ->
            if (frame.size > MAX_FRAME_BYTES) {
                throw ProtocolFormatException("Encrypted message frame exceeds the configured limit")
            }
        }
    }

    /**
     * Rejects on cheap structural checks before any decryption. IllegalArgumentException and
     * EOFException raised inside are mapped to ProtocolFormatException, and other
     * ProtocolFormatExceptions pass through unchanged.
     */
    fun decode(frame: ByteArray, key: SessionKeyMaterial): MeshMessage {
        // The minimum is 8 + 2 + 12 + 4 + 16 + 2 = 44 bytes.
        if (frame.size !in MIN_FRAME_BYTES..MAX_FRAME_BYTES) {
            throw ProtocolFormatException("Invalid encrypted message frame length")
        }
        return try {
            DataInputStream(ByteArrayInputStream(frame)).use { input ->
                if (input.readInt() != MAGIC) throw ProtocolFormatException("Unsupported encrypted message magic")
                val version = input.readUnsignedByte()
                if (version != VERSION) throw ProtocolFormatException("Unsupported encrypted message version: $version")
                if (input.readUnsignedByte() != 0) throw ProtocolFormatException("Unsupported encrypted message flags")
                val headerLength = input.readUnsignedShort()
                // The header must leave room for the nonce, the length field and the tag; in a
                // 44-byte frame 44 − 12 − 4 − 16 = 28, so the header can be at most 20 bytes.
                val authenticatedHeaderLength = HEADER_PREFIX_BYTES + headerLength
                if (
                    headerLength !in 2..MAX_HEADER_BYTES ||
                    authenticatedHeaderLength > frame.size - NONCE_BYTES - Int.SIZE_BYTES - TAG_BYTES
                ) {
                    throw ProtocolFormatException("Invalid encrypted message header length")
                }
                val headerBytes = ByteArray(headerLength)
                input.readFully(headerBytes)
                // Copied from the received bytes rather than re-encoded, so the associated data
                // matches exactly what the sender authenticated.
                val authenticatedHeader = frame.copyOfRange(0, authenticatedHeaderLength)
                // These header values are not yet authenticated; a tampered header that passes the
                // key check still fails at decryption because it is part of the associated data.
                val header = decodeHeader(headerBytes)
                // A key for another incident, key id or epoch is rejected here without attempting
                // decryption.
                if (
                    header.incidentNamespace != key.incidentNamespace ||
                    header.keyId != key.keyId ||
                    header.keyEpoch != key.epoch
                ) {
                    throw ProtocolFormatException("Session key does not match encrypted message")
                }

                val nonce = ByteArray(NONCE_BYTES)
                input.readFully(nonce)
                // readInt is signed, so a negative length fails the range check. A
                // ByteArrayInputStream reports its exact remaining bytes, so trailing bytes or a
                // short frame also fail.
                val ciphertextLength = input.readInt()
                if (
                    ciphertextLength !in (TAG_BYTES + 2)..(MAX_PAYLOAD_BYTES + TAG_BYTES) ||
                    ciphertextLength != input.available()
                ) {
                    throw ProtocolFormatException("Invalid encrypted payload length")
                }
                val ciphertext = ByteArray(ciphertextLength)
                input.readFully(ciphertext)
                // Only CryptoAuthenticationException is wrapped here; an IllegalArgumentException
                // from the cipher reaches the outer handler, and other exception types propagate
                // unwrapped.
                val plaintext = try {
                    AesGcmCipher.decrypt(
                        key,
                        AesGcmCipher.SealedBox(nonce = nonce, ciphertext = ciphertext),
                        authenticatedHeader,
                    )
                } catch (failure: CryptoAuthenticationException) {
                    throw ProtocolFormatException("Encrypted message authentication failed", failure)
                }
                // The header's payloadType alone chooses how the plaintext is parsed.
                val payload = decodePayload(header.payloadType, plaintext)
                // The key id and epoch from the header are used only for the key match and are not
                // carried into the message.
                MeshMessage(
                    id = header.id,
                    incidentNamespace = header.incidentNamespace,
                    senderId = header.senderId,
                    senderName = header.senderName,
                    target = header.target,
                    routePolicy = header.routePolicy,
                    createdAtMillis = header.createdAtMillis,
                    ttlSeconds = header.ttlSeconds,
                    priority = header.priority,
                    payload = payload,
                )
            }
        } catch (failure: ProtocolFormatException) {
            // Caught first so a specific ProtocolFormatException reaches the caller unchanged
            // rather than being rewrapped by the handlers below.
            throw failure
        } catch (failure: EOFException) {
            // Raised by readInt or readFully when the frame ends before a declared field does.
            throw ProtocolFormatException("Truncated encrypted message frame", failure)
        } catch (failure: IllegalArgumentException) {
            throw ProtocolFormatException("Invalid encrypted message metadata", failure)
        }
    }

    /**
     * The keys here must match those read in decodeHeader. The key epoch and id come from the
     * session key, not the message, which is what decode checks them against.
     */
    private fun encodeHeader(message: MeshMessage, key: SessionKeyMaterial): ByteArray = JSONObject()
        .put("v", HEADER_SCHEMA_VERSION)
        .put("id", message.id.toString())
        .put("incident", message.incidentNamespace)
        .put("senderId", message.senderId.value)
        .put("senderName", message.senderName)
        .put("targetType", message.target.type.name)
        .put("target", message.target.wireValue)
        .put("mode", message.routePolicy.mode.wireCode)
        .put("maxHops", message.routePolicy.maxHops)
        .put("createdAt", message.createdAtMillis)
        .put("ttl", message.ttlSeconds)
        .put("priority", message.priority.wireCode)
        .put("payloadType", message.payload.type.name)
        .put("keyEpoch", key.epoch)
        .put("keyId", key.keyId)
        .toString()
        .toByteArray(StandardCharsets.UTF_8)

    private fun decodeHeader(encoded: ByteArray): DecodedHeader {
        val json = parseJson(encoded, "header")
        // optInt yields -1 when "v" is absent, so a header without a schema version is rejected.
        if (json.optInt("v", -1) != HEADER_SCHEMA_VERSION) {
            throw ProtocolFormatException("Unsupported encrypted header schema")
        }
        return try {
            val routePolicy = RoutePolicy.fromWire(
                ChatMode.fromWireCode(json.getInt("mode")),
                json.getInt("maxHops"),
            )
            val targetType = TargetType.valueOf(json.getString("targetType"))
            val encodedTarget = json.getString("target")
            // The broadcast target must equal its wire value exactly, while node and server
            // targets take the string as given.
            val target = when (targetType) {
                TargetType.BROADCAST -> {
                    require(encodedTarget == MessageTarget.Broadcast.wireValue) { "Invalid broadcast target" }
                    MessageTarget.Broadcast
                }
                TargetType.NODE -> MessageTarget.Node(NodeId(encodedTarget))
                TargetType.SERVER -> MessageTarget.Server(encodedTarget)
            }
            // Runs after the target is built, so an IllegalArgumentException here becomes "Invalid
            // encrypted message header".
            routePolicy.validateTarget(target)
            DecodedHeader(
                id = UUID.fromString(json.getString("id")),
                incidentNamespace = json.getString("incident"),
                senderId = NodeId(json.getString("senderId")),
                senderName = json.getString("senderName"),
                target = target,
                routePolicy = routePolicy,
                createdAtMillis = json.getLong("createdAt"),
                ttlSeconds = json.getInt("ttl"),
                priority = MessagePriority.fromWireCode(json.getInt("priority")),
                payloadType = PayloadType.valueOf(json.getString("payloadType")),
                keyEpoch = json.getLong("keyEpoch"),
                keyId = json.getString("keyId"),
            )
        } catch (failure: JSONException) {
            throw ProtocolFormatException("Malformed encrypted message header", failure)
        } catch (failure: IllegalArgumentException) {
            throw ProtocolFormatException("Invalid encrypted message header", failure)
        }
    }

    /**
     * Each payload kind is stored under its own key beside the schema version, and decodePayload
     * reads that key back based on the header's payloadType.
     */
    private fun encodePayload(payload: MessagePayload): ByteArray {
        val json = JSONObject().put("v", PAYLOAD_SCHEMA_VERSION)
        when (payload) {
            is MessagePayload.Text -> {
                val encoded = payload.value.toByteArray(StandardCharsets.UTF_8)
                // The limit applies to the raw UTF-8 text before JSON escaping, so the encoded
                // payload can be larger than the text itself.
                if (encoded.size !in 1..MAX_TEXT_BYTES) {
                    throw ProtocolFormatException("Text payload is outside the configured limit")
                }
                json.put("text", payload.value)
            }
            is MessagePayload.Receipt -> json.put("receipt", DeliveryReceiptJsonCodec.encodeObject(payload.value))
            is MessagePayload.NodeAnnouncement -> {
                // Parsed so the capabilities nest as a JSON object rather than a quoted string;
                // text that is not an object is rejected before anything is encrypted.
                val capabilities = try {
                    JSONObject(payload.capabilitiesJson)
                } catch (failure: JSONException) {
                    throw ProtocolFormatException("Announcement capabilities must be a JSON object", failure)
                }
                json.put(
                    "announcement",
                    JSONObject()
                        .put("nodeId", payload.nodeId.value)
                        .put("displayName", payload.displayName)
                        .put("capabilities", capabilities)
                        .put("observedAt", payload.observedAtMillis)
                        .put("reportExpires", payload.reportExpiresAtMillis)
                        .put("hopCount", payload.hopCount),
                )
            }
        }
        return json.toString().toByteArray(StandardCharsets.UTF_8)
    }

    private fun decodePayload(type: PayloadType, encoded: ByteArray): MessagePayload {
        // Applied to the decrypted plaintext, using the same bounds encode enforced before
        // encryption.
        if (encoded.size !in 2..MAX_PAYLOAD_BYTES) {
            throw ProtocolFormatException("Decrypted payload is outside the configured limit")
        }
        val json = parseJson(encoded, "payload")
        if (json.optInt("v", -1) != PAYLOAD_SCHEMA_VERSION) {
            throw ProtocolFormatException("Unsupported encrypted payload schema")
        }
        return try {
            when (type) {
                // Checked again after decryption, so empty or oversized text is refused on receive
                // as well as on send.
                PayloadType.TEXT -> MessagePayload.Text(json.getString("text").also {
                    if (it.toByteArray(StandardCharsets.UTF_8).size !in 1..MAX_TEXT_BYTES) {
                        throw ProtocolFormatException("Text payload is outside the configured limit")
                    }
                })
                PayloadType.RECEIPT -> MessagePayload.Receipt(DeliveryReceiptJsonCodec.decodeObject(json.getJSONObject("receipt")))
                PayloadType.NODE_ANNOUNCEMENT -> {
                    val announcement = json.getJSONObject("announcement")
                    MessagePayload.NodeAnnouncement(
                        nodeId = NodeId(announcement.getString("nodeId")),
                        displayName = announcement.getString("displayName"),
                        capabilitiesJson = announcement.getJSONObject("capabilities").toString(),
                        observedAtMillis = announcement.getLong("observedAt"),
                        reportExpiresAtMillis = announcement.getLong("reportExpires"),
                        hopCount = announcement.getInt("hopCount"),
                    )
                }
            }
        } catch (failure: JSONException) {
            throw ProtocolFormatException("Malformed encrypted message payload", failure)
        } catch (failure: IllegalArgumentException) {
            throw ProtocolFormatException("Invalid encrypted message payload", failure)
        }
    }

    /**
     * The strict decoder throws on malformed bytes instead of replacing them, so corrupt bytes are
     * never passed on to the JSON parser. The label only names the part in the error message.
     */
    private fun parseJson(encoded: ByteArray, label: String): JSONObject {
        val decoded = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(encoded))
                .toString()
        } catch (failure: Exception) {
            throw ProtocolFormatException("Encrypted message $label is not valid UTF-8", failure)
        }
        try {
            return JSONObject(decoded)
        } catch (failure: JSONException) {
            throw ProtocolFormatException("Encrypted message $label is not valid JSON", failure)
        }
    }

    /**
     * Holds the parsed header, including the key id and epoch that decode needs for the key match
     * but that MeshMessage does not carry.
     */
    private data class DecodedHeader(
        val id: UUID,
        val incidentNamespace: String,
        val senderId: NodeId,
        val senderName: String,
        val target: MessageTarget,
        val routePolicy: RoutePolicy,
        val createdAtMillis: Long,
        val ttlSeconds: Int,
        val priority: MessagePriority,
        val payloadType: PayloadType,
        val keyEpoch: Long,
        val keyId: String,
    )
}
