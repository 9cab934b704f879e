package org.alvora.app.core.mesh

import android.content.Context
import android.content.ContextWrapper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.DefaultMeshContext
import org.alvora.app.core.security.SessionKeyDerivation
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.core.store.BundleState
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
    fun linkedEnginesDeliverADirectMessageAndItsReadReceipt() = runBlocking {
        val nodeA = UUID.randomUUID().toString()
        val nodeB = UUID.randomUUID().toString()
        val (transportA, transportB) = InMemoryTransport.pair(nodeA, nodeB)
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

    private fun engine(store: AlvoRaStore, nodeId: String, transport: () -> InMemoryTransport) = MeshEngine(
        store = store,
        transportFactory = MeshTransportFactory { transport() },
        sessionKey = sessionKey(),
        config = MeshEngineConfig(localNodeId = NodeId(nodeId), displayName = "Node $nodeId".take(40)),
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
