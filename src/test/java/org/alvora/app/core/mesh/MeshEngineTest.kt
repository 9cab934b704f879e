package org.alvora.app.core.mesh

import android.content.Context
import android.content.ContextWrapper
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.alvora.app.core.gateway.incidentIdForNamespace
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.DefaultMeshContext
import org.alvora.app.core.security.SessionKeyDerivation
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.NodeEvidence
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.TransportStartResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeshEngineTest {
    private val stores = mutableListOf<AlvoRaStore>()
    private val engines = mutableListOf<MeshEngine>()

    @After
    fun tearDown() = runBlocking {
        engines.forEach { it.shutdown() }
        stores.forEach { it.close() }
    }

    @Test
    fun startedEngineStoresASubmittedMessageAndReportsIt() = runBlocking {
        val nodeId = UUID.randomUUID().toString()
        val store = store("solo")
        val engine = engine(store, nodeId) { InMemoryTransport(nodeId) }
        assertEquals(MeshEngineStartResult.Started, engine.start())
        assertEquals(MeshEnginePhase.RUNNING, engine.state.value.phase)
        val queuedBefore = engine.state.value.durableQueueCount

        val message = text(nodeId, MessageTarget.Broadcast, RoutePolicy.passive(), "hello mesh")
        assertEquals(MeshSubmitResult.Stored(message.id, duplicate = false), engine.submit(message))

        assertEquals(queuedBefore + 1, engine.state.value.durableQueueCount)
        val stored = requireNotNull(store.bundle(message.id))
        assertEquals(BundleState.QUEUED, stored.state)
        val decoded = MeshWireCodec().decode(stored.encryptedFrame, sessionKey())
        assertEquals("hello mesh", (decoded.payload as MessagePayload.Text).value)
        // A message whose sender is not this node is refused.
        val foreign = text(UUID.randomUUID().toString(), MessageTarget.Broadcast, RoutePolicy.passive(), "x")
        assertTrue(engine.submit(foreign) is MeshSubmitResult.Rejected)
    }

    @Test
    fun stoppedEngineRestartsOnANewTransportAndShutdownRefusesFurtherWork() = runBlocking {
        val nodeId = UUID.randomUUID().toString()
        val transports = mutableListOf<InMemoryTransport>()
        val engine = engine(store("life"), nodeId) { InMemoryTransport(nodeId).also(transports::add) }
        engine.start()
        assertEquals(MeshEngineStartResult.AlreadyRunning, engine.start())

        engine.stop()
        assertEquals(MeshEnginePhase.STOPPED, engine.state.value.phase)
        assertTrue(!engine.state.value.running && !transports.single().snapshot.value.running)
        assertEquals(MeshEngineStartResult.Started, engine.start())
        assertEquals(2, transports.size)

        engine.shutdown()
        assertEquals(MeshEnginePhase.SHUTDOWN, engine.state.value.phase)
        assertTrue(!transports.last().snapshot.value.running)
        assertEquals(MeshEngineStartResult.Shutdown, engine.start())
        assertEquals(MeshSubmitResult.Shutdown, engine.submit(text(nodeId, MessageTarget.Broadcast, RoutePolicy.passive(), "late")))
    }

    @Test
    fun transportThatThrowsAtStartLeavesTheEngineStoppedAndStartable() = runBlocking {
        val nodeId = UUID.randomUUID().toString()
        var attempts = 0
        val engine = engine(store("throwing"), nodeId) {
            val transport = InMemoryTransport(nodeId)
            if (attempts++ > 0) transport else object : MeshTransport by transport {
                override suspend fun start(): TransportStartResult = throw IllegalStateException("radio failed")
            }
        }
        assertTrue(engine.start() is MeshEngineStartResult.Rejected)
        assertEquals(MeshEnginePhase.ERROR, engine.state.value.phase)
        assertEquals(MeshEngineStartResult.Started, engine.start())
    }

    @Test
    fun linkedEnginesDeliverADirectMessageAndItsReadReceipt() = runBlocking {
        val nodeA = UUID.randomUUID().toString()
        val nodeB = UUID.randomUUID().toString()
        val (transportA, transportB) = InMemoryTransport.chain(nodeA, nodeB)
        val storeA = store("a")
        val storeB = store("b")
        val engineA = engine(storeA, nodeA) { transportA }
        val engineB = engine(storeB, nodeB) { transportB }
        engineA.start()
        engineB.start()
        awaitTrue { nodeB in engineA.state.value.linkedPeerIds && nodeA in engineB.state.value.linkedPeerIds }

        val message = text(nodeA, MessageTarget.Node(NodeId(nodeB)), RoutePolicy.direct(), "to b")
        assertTrue(engineA.submit(message) is MeshSubmitResult.Stored)
        awaitTrue { storeB.bundle(message.id)?.state == BundleState.DESTINATION_STORED }
        awaitTrue { storeA.bundle(message.id)?.state == BundleState.DESTINATION_STORED }

        assertTrue(engineB.markRead(message.id))
        awaitTrue { storeA.bundle(message.id)?.state == BundleState.READ }
    }

    @Test
    fun messageSubmittedBeforeTheLinkReachesThePeerThroughInventorySync() = runBlocking {
        val nodeA = UUID.randomUUID().toString()
        val nodeB = UUID.randomUUID().toString()
        val (transportA, transportB) = InMemoryTransport.chain(nodeA, nodeB)
        val storeB = store("b")
        val engineA = engine(store("a"), nodeA) { transportA }
        val engineB = engine(storeB, nodeB) { transportB }
        engineA.start()
        val message = text(nodeA, MessageTarget.Node(NodeId(nodeB)), RoutePolicy.direct(), "queued for b")
        assertTrue(engineA.submit(message) is MeshSubmitResult.Stored)

        engineB.start()
        awaitTrue { storeB.bundle(message.id)?.state == BundleState.DESTINATION_STORED }
    }

    @Test
    fun passiveMessageIsRelayedToANodeTwoHopsAwayAndItsReceiptComesBack() = runBlocking {
        val (nodeA, nodeB, nodeC) = List(3) { UUID.randomUUID().toString() }
        val transports = InMemoryTransport.chain(nodeA, nodeB, nodeC)
        val storeA = store("a")
        val storeB = store("b")
        val storeC = store("c")
        listOf(storeA to nodeA, storeB to nodeB, storeC to nodeC).forEachIndexed { index, (store, node) ->
            engine(store, node) { transports[index] }.start()
        }
        // C's announcement, gossiped by B, maps the route to C for A.
        awaitTrue { storeA.nodes(DefaultMeshContext.NAMESPACE, System.currentTimeMillis()).any { it.nodeId == nodeC } }

        val message = text(nodeA, MessageTarget.Node(NodeId(nodeC)), RoutePolicy.passive(), "via b")
        assertTrue(engines.first().submit(message) is MeshSubmitResult.Stored)
        awaitTrue { storeC.bundle(message.id)?.state == BundleState.DESTINATION_STORED }
        assertEquals(2, storeC.bundle(message.id)?.hopCount)
        assertTrue(storeB.bundle(message.id) != null)
        awaitTrue { storeA.bundle(message.id)?.state == BundleState.DESTINATION_STORED }
    }

    @Test
    fun droppedLinkIsRecoveringDuringTheGraceAndThenOffline() = runBlocking {
        val nodeA = UUID.randomUUID().toString()
        val nodeB = UUID.randomUUID().toString()
        val (transportA, transportB) = InMemoryTransport.chain(nodeA, nodeB)
        val storeA = store("a")
        val engineA = engine(storeA, nodeA, graceMillis = 1_000L) { transportA }
        engine(store("b"), nodeB) { transportB }.start()
        engineA.start()
        awaitTrue { nodeB in engineA.state.value.linkedPeerIds }

        transportA.drop(nodeB)
        awaitTrue { engineA.state.value.recoveringPeerIds == setOf(nodeB) }
        assertTrue(nodeB !in engineA.state.value.linkedPeerIds)
        awaitTrue { engineA.state.value.recoveringPeerIds.isEmpty() }
        val node = storeA.nodes(DefaultMeshContext.NAMESPACE, System.currentTimeMillis()).single { it.nodeId == nodeB }
        assertEquals(NodeEvidence.DIRECT_PREVIOUS, node.evidence)
        assertTrue(!node.directLinked)
    }

    @Test
    fun gatewayCommandIsAcknowledgedAndServerReportIsPushedThenFinishedBySignedEvidence() = runBlocking {
        val nodeId = UUID.randomUUID().toString()
        val store = store("gw")
        val command = GatewayCommand(
            sequence = 1, commandId = UUID.randomUUID().toString(), targetPublicNodeId = "42",
            targetWireNodeId = NodeId(nodeId), text = "evacuate", priority = MessagePriority.HIGH,
            createdAtMillis = System.currentTimeMillis(), expiresAtMillis = System.currentTimeMillis() + 60_000L,
            leaseId = "lease-1", leaseUntilMillis = System.currentTimeMillis() + 90_000L,
        )
        val gateway = RecordingGateway(listOf(command))
        val engine = engine(store, nodeId, gateway = gateway) { InMemoryTransport(nodeId) }
        engine.start()

        awaitTrue { gateway.acks.isNotEmpty() }
        assertEquals(BundleState.DESTINATION_STORED, store.bundle(UUID.fromString(command.commandId))?.state)
        // The first acknowledgement failed, so the command comes again and is acknowledged again.
        engine.requestContactSync()
        awaitTrue { gateway.acks.size == 2 }
        assertEquals(List(2) { command.commandId to GatewayCommandAckStatus.TARGET_STORED }, gateway.acks)

        val report = text(nodeId, MessageTarget.Server(), RoutePolicy.server(), "water rising")
        assertTrue(engine.submit(report) is MeshSubmitResult.Stored)
        awaitTrue { store.bundle(report.id)?.state == BundleState.GATEWAY_DELIVERED }
        assertEquals("water rising", gateway.pushed.single { it.messageId == report.id }.originalText)

        // Signed evidence that an operator acknowledged the report finishes it and moves the cursor.
        gateway.evidence += GatewayReceiptEvidence(
            incidentIdForNamespace(DefaultMeshContext.NAMESPACE),
            DeliveryReceipt(
                originalMessageId = report.id, originalMode = ChatMode.SERVER, stage = AckStage.OPERATOR_ACKNOWLEDGED,
                reporterId = NodeId(nodeId), reporterName = "Control center", timestampMillis = System.currentTimeMillis(),
                payloadHash = requireNotNull(store.bundle(report.id)).frameHash.lowerHex(),
                issuerId = NodeId("command-server"), issuerSequence = 40,
            ),
        )
        engine.requestContactSync()
        awaitTrue { store.bundle(report.id)?.state == BundleState.READ }
        assertEquals("1", store.runtimeCursor(DefaultMeshContext.NAMESPACE, "server.receipts.v2"))
    }

    /**
     * Test gateway: accepts every push as delivered, serves its commands until they are acknowledged
     * (the first acknowledgement fails) and its receipt evidence from cursor "0".
     */
    private class RecordingGateway(private val commands: List<GatewayCommand>) : MeshGateway {
        val pushed = CopyOnWriteArrayList<GatewayOutboundFrame>()
        val acks = CopyOnWriteArrayList<Pair<String, GatewayCommandAckStatus>>()
        val evidence = CopyOnWriteArrayList<GatewayReceiptEvidence>()

        override fun supportsTrustedEvidence() = true

        override suspend fun pollEvidence(receiptCursor: String, tombstoneCursor: String) =
            if (receiptCursor == "0" && evidence.isNotEmpty()) {
                GatewayEvidencePollResult("1", evidence.toList(), tombstoneCursor, emptyList())
            } else {
                GatewayEvidencePollResult(receiptCursor, emptyList(), tombstoneCursor, emptyList())
            }

        override suspend fun push(frame: GatewayOutboundFrame): GatewayPushResult {
            pushed += frame
            return GatewayPushResult.Accepted(delivered = true)
        }

        override suspend fun poll(cursor: String, commandCursor: String) =
            GatewayPollResult("1", emptyList(), "1", if (commandCursor.isEmpty()) commands else emptyList())

        override suspend fun acknowledgeCommand(
            command: GatewayCommand,
            status: GatewayCommandAckStatus,
            detail: String?,
            retryable: Boolean?,
        ): Result<Unit> {
            acks += command.commandId to status
            return if (acks.size == 1) Result.failure(IllegalStateException("offline")) else Result.success(Unit)
        }
    }

    private suspend fun awaitTrue(condition: suspend () -> Boolean) = withTimeout(10_000) {
        while (!condition()) delay(20)
    }

    private fun sessionKey(): SessionKeyMaterial =
        DefaultMeshContext.openCredential().use { SessionKeyDerivation.derive(it) }

    private fun text(sender: String, target: MessageTarget, policy: RoutePolicy, body: String) = MeshMessage.text(
        incidentNamespace = DefaultMeshContext.NAMESPACE,
        senderId = NodeId(sender),
        senderName = "Node $sender".take(40),
        target = target,
        routePolicy = policy,
        text = body,
    )

    private fun engine(
        store: AlvoRaStore,
        nodeId: String,
        graceMillis: Long = 60_000L,
        gateway: MeshGateway? = null,
        transport: () -> MeshTransport,
    ) = MeshEngine(
        store = store,
        transportFactory = MeshTransportFactory { transport() },
        sessionKey = sessionKey(),
        config = MeshEngineConfig(
            localNodeId = NodeId(nodeId),
            displayName = "Node $nodeId".take(40),
            gatewayEnabled = gateway != null,
            linkRecoveryGraceMillis = graceMillis,
        ),
        gateway = gateway,
    ).also(engines::add)

    /** Each engine gets its own database file, as on its own phone. */
    private fun store(name: String): AlvoRaStore {
        val app = RuntimeEnvironment.getApplication()
        val context = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getDatabasePath(dbName: String): File = File(app.filesDir, "$name-$dbName")
        }
        return AlvoRaStore(context).also(stores::add)
    }
}
