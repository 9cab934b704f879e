package org.alvora.app.core.protocol

import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.security.DefaultMeshContext
import org.alvora.app.core.security.IncidentCredential
import org.alvora.app.core.security.SessionKeyDerivation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Seals a direct text MeshMessage with MeshWireCodec under a session key derived from the default
 * mesh credential, and checks that decode returns an equal message. A changed last byte, a key
 * from a freshly generated credential, or an 8-byte nonce source each end in
 * ProtocolFormatException.
 */
@RunWith(RobolectricTestRunner::class)
class MeshWireCodecTest {
    /**
     * use closes the credential once the key has been derived from it.
     */
    private val key = DefaultMeshContext.openCredential().use { SessionKeyDerivation.derive(it) }
    private val message = MeshMessage.text(
        incidentNamespace = DefaultMeshContext.NAMESPACE,
        senderId = NodeId("node-a"),
        senderName = "Node A",
        target = MessageTarget.Node(NodeId("node-b")),
        routePolicy = RoutePolicy.direct(),
        text = "sealed text",
    )

    @Test
    fun frameRoundTripsAndTamperedFramesFailAuthentication() {
        // The nonce source returns the fixed bytes 0 to 11, so each encode in this test gets the
        // same 12-byte nonce.
        val codec = MeshWireCodec { ByteArray(12) { it.toByte() } }
        val frame = codec.encode(message, key)
        assertEquals(message, codec.decode(frame, key))

        // Only the final byte of a copy changes, leaving frame intact for the wrong-key check
        // below.
        val tampered = frame.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(ProtocolFormatException::class.java) { codec.decode(tampered, key) }
        // A session key of another credential never opens the frame.
        val otherKey = IncidentCredential.generate().use { SessionKeyDerivation.derive(it) }
        assertThrows(ProtocolFormatException::class.java) { codec.decode(frame, otherKey) }
        // A nonce source of the wrong length is refused before anything is sealed.
        assertThrows(ProtocolFormatException::class.java) { MeshWireCodec { ByteArray(8) }.encode(message, key) }
    }
}
