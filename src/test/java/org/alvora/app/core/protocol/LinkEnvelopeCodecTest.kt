/*
 * Round-trips a LinkEnvelope.Bundle through LinkEnvelopeCodec, checking id, hop count and raw
 * frame. It then checks that a changed first byte makes decode throw ProtocolFormatException.
 */
package org.alvora.app.core.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkEnvelopeCodecTest {
    @Test
    fun bundleRoundTripsAndTamperedHeaderIsRejected() {
        val encoded = LinkEnvelopeCodec.encode(LinkEnvelope.Bundle("bundle-1", 3, byteArrayOf(1, 2, 3)))

        val decoded = LinkEnvelopeCodec.decode(encoded) as LinkEnvelope.Bundle
        assertEquals("bundle-1", decoded.bundleId)
        assertEquals(3, decoded.hopCount)
        assertArrayEquals(byteArrayOf(1, 2, 3), decoded.rawFrame)

        // copyOf leaves encoded untouched, and bumping byte 0 alone must be enough for decode to
        // refuse the envelope.
        val tampered = encoded.copyOf().also { it[0] = (it[0] + 1).toByte() }
        assertThrows(ProtocolFormatException::class.java) { LinkEnvelopeCodec.decode(tampered) }
    }
}
