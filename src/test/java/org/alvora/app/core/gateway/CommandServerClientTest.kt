package org.alvora.app.core.gateway

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.alvora.app.core.model.MessagePriority
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandServerClientTest {
    private class Node(val client: CommandServerClient) {
        val wire = UUID.randomUUID().toString()
        val public = CommandServerClient.publicNodeIdForWireUuid(wire)
    }

    private fun bundle(node: Node, frame: ByteArray) = CommandServerClient.BundleOutbound(
        messageId = UUID.randomUUID().toString(),
        localPublicNodeId = node.public,
        localWireNodeId = node.wire,
        senderPublicNodeId = node.public,
        senderWireNodeId = node.wire,
        senderName = "Node A",
        incidentId = incidentIdForNamespace("alvora-test1"),
        priority = MessagePriority.NORMAL,
        createdAtMillis = System.currentTimeMillis(),
        encryptedFrame = frame,
    )

    @Test
    fun queuedCommandReachesItsTargetAndIsAcknowledged() = runBlocking {
        val node = Node(CommandServerClient(ControlCenterProcess.SECRET.toByteArray(), center.verifier()))
        center.operator("command ${node.public} check the pump")
        var polled: CommandServerClient.CommandPollResult
        var tries = 0
        do {
            Thread.sleep(100)
            polled = node.client.pollCommands(center.url, node.public, node.wire, "0").getOrThrow()
        } while (polled.commands.isEmpty() && ++tries < 100)
        val command = polled.commands.single()
        assertEquals(node.wire, command.targetWireNodeId)
        val ack = node.client.acknowledgeCommand(center.url, node.public, node.wire, command.commandId, command.leaseId, "completed", null, null)
        assertTrue(ack.isSuccess)
    }

    @Test
    fun receiptSignedWithAnotherKeyIsRefused() = runBlocking {
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
        val pinnedToOther = PinnedRs256Verifier(center.settings.getValue("alvora.controlCenter.receiptKeyId"), otherKey.encoded)
        val node = Node(CommandServerClient(ControlCenterProcess.SECRET.toByteArray(), pinnedToOther))

        val result = node.client.sendBundleV2(center.url, bundle(node, byteArrayOf(9, 9))) as BundleSendResult.Accepted
        assertFalse(result.receipt.safeToApply)
        val polled = node.client.pollReceipts(center.url, node.public, node.wire, "0", result.receipt.subjectId).getOrThrow()
        assertEquals(SignatureVerification.UNVERIFIED, polled.receipts.single().verification)
    }

    @Test
    fun badServerStatusIsRetryableOrRejected() = runBlocking {
        val statuses = ArrayDeque(listOf(503, 400, 404, 429))
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> exchange.sendResponseHeaders(statuses.removeFirst(), -1); exchange.close() }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/"
        val node = Node(CommandServerClient(ControlCenterProcess.SECRET.toByteArray(), center.verifier()))
        val outbound = CommandServerClient.Outbound(
            UUID.randomUUID().toString(), node.public, node.wire, node.public, node.wire, "Node A",
            MessagePriority.NORMAL, System.currentTimeMillis(), byteArrayOf(1), "hello",
        )
        try {
            assertTrue(node.client.send(url, outbound) is CommandServerClient.SendResult.Retryable)
            assertTrue(node.client.send(url, outbound) is CommandServerClient.SendResult.Rejected)
            assertEquals(BundleSendResult.V2Unsupported, node.client.sendBundleV2(url, bundle(node, byteArrayOf(1))))
            assertTrue(node.client.sendBundleV2(url, bundle(node, byteArrayOf(1))) is BundleSendResult.Retryable)
        } finally {
            server.stop(0)
        }
    }

    companion object {
        private lateinit var center: ControlCenterProcess

        @BeforeClass @JvmStatic
        fun startCenter() {
            center = ControlCenterProcess()
        }

        @AfterClass @JvmStatic
        fun stopCenter() = center.close()
    }
}
