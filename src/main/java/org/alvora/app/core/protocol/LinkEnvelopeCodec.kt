/*
 * Serializes LinkEnvelope values to a binary layout and parses them back with strict checks. Each
 * envelope starts with an 8-byte header: a 4-byte magic number, a version byte, a type byte and
 * two zero flag bytes. A type-specific body follows, in which strings are UTF-8 bundle IDs
 * prefixed with their length. Both directions run IDs through validateBundleId, and every size,
 * truncation or validation failure surfaces as ProtocolFormatException.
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

object LinkEnvelopeCodec {
    const val VERSION: Int = 1
    /**
     * A bundle with the largest frame fits under this cap. A full inventory of 8,192 IDs at 514
     * bytes each (about 4 MiB) does not, so encode rejects it.
     */
    const val MAX_ENVELOPE_BYTES: Int = 1024 * 1024
    const val MAX_INVENTORY_IDS: Int = 8_192
    const val MAX_HOPS: Int = 32
    const val MAX_RAW_FRAME_BYTES: Int = 256 * 1024
    const val MAX_ID_BYTES: Int = 512

    private const val MAGIC: Int = 0x464D4454
    private const val TYPE_INVENTORY: Int = 1
    private const val TYPE_BUNDLE: Int = 2
    private const val TYPE_STORE_ACK: Int = 3

    fun encode(envelope: LinkEnvelope): ByteArray {
        return try {
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use { data ->
                // Header: magic, version, type, reserved flags.
                data.writeInt(MAGIC)
                data.writeByte(VERSION)
                data.writeByte(
                    when (envelope) {
                        is LinkEnvelope.Inventory -> TYPE_INVENTORY
                        is LinkEnvelope.Bundle -> TYPE_BUNDLE
                        is LinkEnvelope.StoreAck -> TYPE_STORE_ACK
                    },
                )
                // The reserved flags are always written as zero, and decode rejects any other
                // value.
                data.writeShort(0)
                when (envelope) {
                    is LinkEnvelope.Inventory -> {
                        require(envelope.bundleIds.size <= MAX_INVENTORY_IDS)
                        data.writeInt(envelope.bundleIds.size)
                        envelope.bundleIds.forEach { data.writeString(it) }
                    }

                    is LinkEnvelope.Bundle -> {
                        data.writeString(envelope.bundleId)
                        // writeByte keeps only the low 8 bits, but Bundle already limits hopCount
                        // to 0..32, so the value reads back unchanged as an unsigned byte.
                        data.writeByte(envelope.hopCount)
                        // rawFrame returns a fresh copy, so it is read once and the same copy
                        // supplies both the size and the bytes.
                        val frame = envelope.rawFrame
                        data.writeInt(frame.size)
                        data.write(frame)
                    }

                    is LinkEnvelope.StoreAck -> {
                        data.writeString(envelope.bundleId)
                    }
                }
            }
            // The size cap is checked only after the whole body is written, so an oversized
            // envelope is fully built before it is rejected.
            output.toByteArray().also { encoded ->
                if (encoded.size > MAX_ENVELOPE_BYTES) {
                    throw ProtocolFormatException("Encoded link envelope exceeds the configured limit")
                }
            }
        } catch (failure: IllegalArgumentException) {
            // IllegalArgumentException comes from require checks, including the one in
            // validateBundleId called by writeString.
            throw ProtocolFormatException("Invalid link envelope metadata", failure)
        }
    }

    fun decode(encoded: ByteArray): LinkEnvelope {
        // Eight bytes is the header alone, so anything shorter cannot hold the magic, version,
        // type and flags.
        if (encoded.size !in 8..MAX_ENVELOPE_BYTES) {
            throw ProtocolFormatException("Invalid link envelope length")
        }
        return try {
            DataInputStream(ByteArrayInputStream(encoded)).use { data ->
                if (data.readInt() != MAGIC) throw ProtocolFormatException("Unsupported link envelope magic")
                val version = data.readUnsignedByte()
                if (version != VERSION) throw ProtocolFormatException("Unsupported link envelope version: $version")
                val type = data.readUnsignedByte()
                if (data.readUnsignedShort() != 0) throw ProtocolFormatException("Invalid link envelope flags")
                val envelope = when (type) {
                    TYPE_INVENTORY -> {
                        val count = data.readInt()
                        // A negative or oversized count is rejected before any entries are read.
                        if (count !in 0..MAX_INVENTORY_IDS) throw ProtocolFormatException("Inventory count exceeds the limit")
                        // Inventory drops duplicates, so a decoded inventory may hold fewer IDs
                        // than count.
                        LinkEnvelope.Inventory(List(count) { data.readString() })
                    }

                    TYPE_BUNDLE -> {
                        val bundleId = data.readString()
                        // The byte is read as unsigned, so 0xFF becomes 255 and fails the check
                        // instead of turning negative.
                        val hopCount = data.readUnsignedByte()
                        if (hopCount > MAX_HOPS) throw ProtocolFormatException("Hop count exceeds the limit")
                        // For example, with an 8-byte header, a 5-byte ID plus its 2-byte length,
                        // a hop byte and this 4-byte size, a declared 100-byte frame needs exactly
                        // 100 bytes left.
                        val frameSize = data.readInt()
                        // The frame must fill the rest of the envelope exactly.
                        if (frameSize !in 1..MAX_RAW_FRAME_BYTES || frameSize != data.available()) {
                            throw ProtocolFormatException("Invalid raw frame length")
                        }
                        val frame = ByteArray(frameSize)
                        data.readFully(frame)
                        LinkEnvelope.Bundle(bundleId, hopCount, frame)
                    }

                    TYPE_STORE_ACK -> LinkEnvelope.StoreAck(data.readString())
                    else -> throw ProtocolFormatException("Unknown link envelope type: $type")
                }
                // Inventory and store-ack bodies carry no overall length, so any leftover bytes
                // are caught here.
                if (data.available() != 0) {
                    throw ProtocolFormatException("Unexpected trailing link envelope data")
                }
                envelope
            }
        } catch (failure: EOFException) {
            // readInt, readUnsignedByte, readUnsignedShort and readFully throw EOFException when
            // the input ends early.
            throw ProtocolFormatException("Truncated link envelope", failure)
        } catch (failure: IllegalArgumentException) {
            // IllegalArgumentException comes from the LinkEnvelope constructors and from
            // validateBundleId.
            throw ProtocolFormatException("Invalid link envelope metadata", failure)
        }
    }

    private fun DataOutputStream.writeString(value: String) {
        val valid = value.validateBundleId()
        val bytes = valid.toByteArray(StandardCharsets.UTF_8)
        // writeShort stores the low 16 bits, and validateBundleId has already capped the UTF-8
        // length at 512, so the length fits.
        writeShort(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): String {
        val byteLength = readUnsignedShort()
        // A zero length, a length over 512, or a length beyond the remaining bytes is rejected
        // before the buffer is allocated.
        if (byteLength !in 1..MAX_ID_BYTES || byteLength > available()) {
            throw ProtocolFormatException("Invalid bundle identifier length")
        }
        val bytes = ByteArray(byteLength).also(::readFully)
        // Strict decoder: reject malformed UTF-8 instead of substituting characters.
        val text = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (failure: Exception) {
            throw ProtocolFormatException("Bundle identifier is not valid UTF-8", failure)
        }
        // The ID is validated again after decoding, which rejects text that is valid UTF-8 but has
        // surrounding whitespace or a NUL.
        return text.validateBundleId()
    }
}
