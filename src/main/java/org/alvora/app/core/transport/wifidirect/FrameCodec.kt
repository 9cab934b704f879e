/*
 * Frames packets for a Wi-Fi Direct link as a fixed 28-byte big-endian header, then a payload,
 * plus a trailing tag once the link is authenticated. Handshake frames (hello and proof) carry
 * zero counters and no tag. Later frames are signed and verified with TransportLinkKeys against a
 * sequence number the caller supplies and advances. Both read paths start in readHeader, which
 * checks the fixed fields and a global length bound before any payload is allocated; each read
 * path then narrows the length per type.
 */
package org.alvora.app.core.transport.wifidirect

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.MeshLinkProtocol
import org.alvora.app.core.transport.TransportLinkKeys
import org.alvora.app.core.transport.TransportSecurityMaterial

internal object FrameCodec {
    private const val MAGIC = 0x464D5034
    private const val WIRE_VERSION = 4
    /**
     * Header layout: 4 bytes magic, 1 version, 1 type, 2 reserved, 8 sequence, 8 requestId and 4
     * payload length, so 4+1+1+2+8+8+4 = 28.
     */
    private const val HEADER_BYTES = 28
    private const val TYPE_HELLO = 1
    private const val TYPE_AUTHENTICATION = 2
    private const val TYPE_DATA = 3
    private const val TYPE_ACK = 4
    private const val TYPE_PING = 5
    private const val TYPE_PONG = 6
    /**
     * Caps a hello payload so readHandshake never allocates more than this before decoding.
     */
    private const val MAX_HELLO_PAYLOAD_BYTES = 256
    /**
     * Shared by acknowledgement, ping and pong, which carry their value only in the header's
     * requestId field.
     */
    private val EMPTY_PAYLOAD = ByteArray(0)

    fun writeHandshake(output: OutputStream, packet: WirePacket) {
        // Any post-handshake packet type is rejected here, before a single byte reaches the
        // stream.
        val type: Int = when (packet) {
            is WirePacket.Hello -> TYPE_HELLO
            is WirePacket.Authentication -> TYPE_AUTHENTICATION
            is WirePacket.Data,
            is WirePacket.Acknowledgement,
            is WirePacket.Ping,
            is WirePacket.Pong -> {
                throw IOException("Authenticated data packet used during handshake")
            }
        }
        val payload = when (packet) {
            is WirePacket.Hello -> encodeHello(packet)
            is WirePacket.Authentication -> packet.proof.copyOf()
            is WirePacket.Data,
            is WirePacket.Acknowledgement,
            is WirePacket.Ping,
            is WirePacket.Pong -> {
                throw IOException("Authenticated data packet used during handshake")
            }
        }
        // Handshake headers always carry sequence and requestId 0, which readHandshake requires.
        val header = encodeHeader(
            type = type,
            sequence = 0,
            requestId = 0,
            payloadLength = payload.size,
        )
        try {
            output.write(header)
            output.write(payload)
            output.flush()
        } finally {
            // Runs even when a write throws; for Authentication the buffer is a copy, so the
            // caller's proof array is left intact.
            payload.fill(0)
        }
    }

    fun readHandshake(input: InputStream): WirePacket {
        val header = readHeader(input)
        // Nonzero counters mean the frame is not a handshake frame, so it is rejected before its
        // payload is read.
        if (header.sequence != 0L || header.requestId != 0L) {
            throw IOException("Invalid handshake frame counters")
        }
        // Hello may be 1..256 bytes, while a proof must be exactly HANDSHAKE_PROOF_BYTES long;
        // data, ack, ping and pong types fail here.
        val payloadRange = when (header.type) {
            TYPE_HELLO -> 1..MAX_HELLO_PAYLOAD_BYTES
            TYPE_AUTHENTICATION -> TransportSecurityMaterial.HANDSHAKE_PROOF_BYTES..TransportSecurityMaterial.HANDSHAKE_PROOF_BYTES
            else -> throw IOException("Authenticated data frame arrived before handshake")
        }
        if (header.payloadLength !in payloadRange) {
            throw IOException("Handshake payload is out of range")
        }
        // Allocated only after the length has passed the per-type range, so a forged length cannot
        // force a large buffer.
        val payload = ByteArray(header.payloadLength)
        return try {
            DataInputStream(input).readFully(payload)
            when (header.type) {
                TYPE_HELLO -> decodeHello(payload)
                TYPE_AUTHENTICATION -> WirePacket.Authentication(payload)
                else -> throw IOException("Invalid handshake frame type")
            }
        } finally {
            payload.fill(0)
        }
    }

    fun writeAuthenticated(
        output: OutputStream,
        packet: WirePacket,
        maximumFrameBytes: Int,
        sequence: Long,
        keys: TransportLinkKeys,
    ) {
        validateMaximumFrameBytes(maximumFrameBytes)
        // The sequence starts above zero, so zero stays reserved for handshake frames.
        if (sequence <= 0) throw IOException("Invalid frame sequence")
        val type: Int
        val requestId: Long
        val payload: ByteArray
        when (packet) {
            is WirePacket.Data -> {
                // Data needs a positive requestId and a payload of 1..maximumFrameBytes bytes;
                // readAuthenticated applies the same rules.
                if (
                    packet.requestId <= 0 ||
                    packet.payload.isEmpty() ||
                    packet.payload.size > maximumFrameBytes
                ) {
                    throw IOException("Invalid data frame")
                }
                type = TYPE_DATA
                requestId = packet.requestId
                payload = packet.payload
            }
            is WirePacket.Acknowledgement -> {
                if (packet.requestId <= 0) throw IOException("Invalid acknowledgement id")
                type = TYPE_ACK
                requestId = packet.requestId
                payload = EMPTY_PAYLOAD
            }
            is WirePacket.Ping -> {
                if (packet.nonce <= 0) throw IOException("Invalid ping nonce")
                type = TYPE_PING
                // Ping and pong put their nonce in the requestId header field and send no payload.
                requestId = packet.nonce
                payload = EMPTY_PAYLOAD
            }
            is WirePacket.Pong -> {
                if (packet.nonce <= 0) throw IOException("Invalid pong nonce")
                type = TYPE_PONG
                requestId = packet.nonce
                payload = EMPTY_PAYLOAD
            }
            is WirePacket.Hello,
            is WirePacket.Authentication,
            -> throw IOException("Handshake packet used after authentication")
        }

        val header = encodeHeader(
            type = type,
            sequence = sequence,
            requestId = requestId,
            payloadLength = payload.size,
        )
        // The tag covers the encoded header and the payload, and it is written after them; only
        // the tag is zeroed, since a data payload is the caller's own array.
        val tag = keys.signOutgoing(header, payload)
        try {
            output.write(header)
            output.write(payload)
            output.write(tag)
            output.flush()
        } finally {
            tag.fill(0)
        }
    }

    fun readAuthenticated(
        input: InputStream,
        maximumFrameBytes: Int,
        expectedSequence: Long,
        keys: TransportLinkKeys,
    ): WirePacket {
        validateMaximumFrameBytes(maximumFrameBytes)
        if (expectedSequence <= 0) throw IOException("Invalid expected frame sequence")
        val header = readHeader(input)
        if (header.type !in TYPE_DATA..TYPE_PONG) {
            throw IOException("Missing authenticated frame")
        }
        // Each frame must carry exactly the sequence the caller expects next, so a repeated,
        // skipped or reordered frame ends the read.
        if (header.sequence != expectedSequence) {
            throw IOException("Unexpected frame sequence")
        }
        // Only data may carry bytes: an ACK declaring length 1 fails because its limit is 0, and
        // with maximumFrameBytes 1024 a data frame of length 0 or 1025 fails.
        val payloadLimit = if (header.type == TYPE_DATA) maximumFrameBytes else 0
        if (
            header.payloadLength !in 0..payloadLimit ||
            (header.type == TYPE_DATA && header.payloadLength == 0)
        ) {
            throw IOException("Frame payload is out of range")
        }
        // Ack, ping and pong ids must be positive, matching what writeAuthenticated accepts.
        if (header.requestId <= 0) throw IOException("Invalid authenticated request id")

        val payload = ByteArray(header.payloadLength)
        val tag = ByteArray(TransportSecurityMaterial.FRAME_TAG_BYTES)
        // Tracks whether the payload buffer escapes inside the returned packet; on every other
        // exit it is wiped.
        var payloadReturned = false
        try {
            val frameInput = DataInputStream(input)
            frameInput.readFully(payload)
            frameInput.readFully(tag)
            // The header is re-encoded from the parsed fields; readHeader has already fixed magic,
            // version and the reserved field, so these bytes equal the ones received.
            val verified = keys.verifyIncoming(
                header = encodeHeader(
                    type = header.type,
                    sequence = header.sequence,
                    requestId = header.requestId,
                    payloadLength = header.payloadLength,
                ),
                payload = payload,
                tag = tag,
            )
            if (!verified) throw IOException("Authenticated frame verification failed")
            // Set before the type switch; for non-data frames the payload is empty, so skipping
            // the wipe leaves nothing behind.
            payloadReturned = true
            return when (header.type) {
                TYPE_DATA -> WirePacket.Data(header.requestId, payload)
                TYPE_ACK -> WirePacket.Acknowledgement(header.requestId)
                TYPE_PING -> WirePacket.Ping(header.requestId)
                TYPE_PONG -> WirePacket.Pong(header.requestId)
                else -> throw IOException("Invalid authenticated frame type")
            }
        } finally {
            tag.fill(0)
            if (!payloadReturned) payload.fill(0)
        }
    }

    /**
     * Layout: peer id and namespace each as a 2-byte length plus UTF-8 bytes, then a 4-byte
     * protocol version, then the raw nonce. For example, "ab" and "n" take 2+2+2+1+4 = 11 bytes
     * before the nonce.
     */
    private fun encodeHello(packet: WirePacket.Hello): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            writeIdentityPart(output, packet.identity.peerId)
            writeIdentityPart(output, packet.identity.incidentNamespace)
            output.writeInt(packet.identity.protocolVersion)
            output.write(packet.nonce)
        }
        return bytes.toByteArray()
    }

    private fun decodeHello(payload: ByteArray): WirePacket.Hello {
        val input = DataInputStream(ByteArrayInputStream(payload))
        // A payload cut short makes DataInputStream throw EOFException, which is an IOException.
        val peerId = readIdentityPart(input, MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES, "peer id")
        val namespace = readIdentityPart(
            input,
            MeshLinkProtocol.MAX_NAMESPACE_UTF8_BYTES,
            "namespace",
        )
        val protocolVersion = input.readInt()
        val nonce = ByteArray(TransportSecurityMaterial.HANDSHAKE_NONCE_BYTES)
        try {
            input.readFully(nonce)
            // The nonce must be exactly HANDSHAKE_NONCE_BYTES long and must end the payload; any
            // trailing byte rejects the hello.
            if (input.available() != 0) throw IOException("Unexpected hello data")
            val identity = try {
                LinkHandshakeIdentity(peerId, namespace, protocolVersion)
            } catch (cause: IllegalArgumentException) {
                throw IOException("Invalid hello identity", cause)
            }
            return WirePacket.Hello(identity, nonce)
        } finally {
            nonce.fill(0)
        }
    }

    private fun writeIdentityPart(output: DataOutputStream, value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        // The length is written as a 16-bit short, which readIdentityPart reads back as unsigned.
        output.writeShort(bytes.size)
        output.write(bytes)
    }

    private fun readIdentityPart(
        input: DataInputStream,
        maxBytes: Int,
        name: String,
    ): String {
        val length = input.readUnsignedShort()
        // An empty part or one longer than its protocol maximum is rejected before its bytes are
        // allocated.
        if (length !in 1..maxBytes) throw IOException("Hello $name is out of range")
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return try {
            // A strict decoder reports malformed input rather than substituting replacement
            // characters, so invalid bytes fail instead of becoming a different identity.
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (cause: Exception) {
            throw IOException("Malformed UTF-8 hello $name", cause)
        } finally {
            bytes.fill(0)
        }
    }

    private fun encodeHeader(
        type: Int,
        sequence: Long,
        requestId: Long,
        payloadLength: Int,
    ): ByteArray {
        val bytes = ByteArrayOutputStream(HEADER_BYTES)
        DataOutputStream(bytes).use { output ->
            output.writeInt(MAGIC)
            output.writeByte(WIRE_VERSION)
            output.writeByte(type)
            // The reserved field is always zero; readHeader rejects any other value.
            output.writeShort(0)
            output.writeLong(sequence)
            output.writeLong(requestId)
            output.writeInt(payloadLength)
        }
        // Guards against the field writes above drifting from HEADER_BYTES.
        return bytes.toByteArray().also { check(it.size == HEADER_BYTES) }
    }

    private fun validateMaximumFrameBytes(maximumFrameBytes: Int) {
        // Caller limits must lie within 1..MAXIMUM_FRAME_BYTES, so no per-link limit can exceed
        // the protocol-wide bound.
        if (maximumFrameBytes !in 1..MeshLinkProtocol.MAXIMUM_FRAME_BYTES) {
            throw IOException("Maximum frame size is out of range")
        }
    }

    private fun readHeader(input: InputStream): Header {
        val bytes = ByteArray(HEADER_BYTES)
        // Blocks until all 28 header bytes arrive; a stream that ends early throws EOFException.
        DataInputStream(input).readFully(bytes)
        return DataInputStream(ByteArrayInputStream(bytes)).use { dataInput ->
            if (dataInput.readInt() != MAGIC) throw IOException("Invalid frame magic")
            val version = dataInput.readUnsignedByte()
            if (version != WIRE_VERSION) {
                throw IOException("Unsupported frame version $version")
            }
            val type = dataInput.readUnsignedByte()
            // The type must be one of the six known values; whether it suits the handshake or
            // authenticated phase is left to the caller.
            if (dataInput.readUnsignedShort() != 0 || type !in TYPE_HELLO..TYPE_PONG) {
                throw IOException("Invalid frame header")
            }
            val sequence = dataInput.readLong()
            val requestId = dataInput.readLong()
            val payloadLength = dataInput.readInt()
            // A global bound applied before any type-specific check, so a negative or oversized
            // length never reaches an allocation.
            if (payloadLength !in 0..MeshLinkProtocol.MAXIMUM_FRAME_BYTES) {
                throw IOException("Frame payload is out of range")
            }
            Header(type, sequence, requestId, payloadLength)
        }
    }

    /**
     * Parsed header fields, used only inside this codec.
     */
    private data class Header(
        val type: Int,
        val sequence: Long,
        val requestId: Long,
        val payloadLength: Int,
    )
}
