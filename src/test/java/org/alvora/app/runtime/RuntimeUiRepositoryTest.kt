/*
 * Drives the runtime graph's UI repository and checks its flows against the graph's store. It
 * covers refusal of blank messages and names and trimming of real ones, SOS queuing, telemetry the
 * running mesh queues on its own, node rows built from store observations, and the rule that
 * direct chat needs a destination reached by direct radio. It also covers read marking, which is
 * limited to the selected conversation. Every test body runs through offMainThread and first waits
 * for the incident namespace, since store rows are keyed by it. Helpers write observations and
 * received bundles straight into the store, and the graph is shut down after each test.
 */
package org.alvora.app.runtime

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.alvora.app.core.gateway.TelemetryEnvelopeCodec
import org.alvora.app.core.gateway.TelemetryType
import org.alvora.app.core.mesh.MeshEngineStartResult
import org.alvora.app.core.model.ChatMode as CoreChatMode
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.model.TargetType
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.DefaultMeshContext
import org.alvora.app.core.security.SessionKeyDerivation
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.store.NodeEvidence
import org.alvora.app.core.transport.wifidirect.DnsSdWifiP2pManagerShadow
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.store.StoredBundle
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.DeliveryStage
import org.alvora.app.ui.model.NodeCategory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs through the RuntimeGraph that AlvoRaApplication builds from the manifest. */
@RunWith(RobolectricTestRunner::class)
class RuntimeUiRepositoryTest {
    /**
     * Read from the application when the test instance is made, and JUnit makes one instance per
     * test method.
     */
    private val graph = (RuntimeEnvironment.getApplication() as AlvoRaApplication).runtimeGraph
    private val repository = graph.repository

    /**
     * Shutdown runs off the main thread like the test bodies, so posted work can still complete.
     */
    @After
    fun shutDown() = offMainThread { graph.shutdown() }

    /** Runs [block] on another thread while the main looper keeps running what the runtime posts to it. */
    private fun <T> offMainThread(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!result.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Unwrapping the ExecutionException makes an assertion failure inside block fail the test
        // with its own error. A failure with no cause is rethrown whole.
        return try {
            result.get()
        } catch (failure: ExecutionException) {
            throw failure.cause ?: failure
        }
    }

    /**
     * Suspends for up to 10 s until the namespace flow holds a non-null value, then returns that
     * value.
     */
    private suspend fun awaitNamespace(): String =
        withTimeout(10_000) { graph.incidentNamespace.filterNotNull().first() }

    @Test
    fun sentMessageAppearsInTheMessagesFlowWithItsDeliveryStage() = offMainThread {
        awaitNamespace()
        // A text of only spaces is refused.
        assertTrue(repository.sendMessage(ChatMode.SERVER, "   ").isFailure)

        assertTrue(repository.sendMessage(ChatMode.SERVER, "  water rising  ").isSuccess)

        // single() also proves that the refused blank text added no message.
        val message = repository.messages.value.getValue(ChatMode.SERVER).single()
        assertEquals("water rising", message.body)
        assertTrue(message.outgoing)
        assertEquals(DeliveryStage.QUEUED_LOCAL, message.deliveryStage)
    }

    @Test
    fun renamingTheNodeChangesTheSummary() = offMainThread {
        awaitNamespace()

        // Both ends are trimmed and the inner run of spaces becomes one, so "  Shelter   North "
        // is stored as "Shelter North".
        assertTrue(repository.updateNodeName("  Shelter   North ").isSuccess)
        assertEquals("Shelter North", repository.nodeSummary.value.displayName)

        // Tabs and spaces together still count as blank. The failure leaves the earlier name in
        // place.
        assertTrue(repository.updateNodeName(" \t ").isFailure)
        assertEquals("Shelter North", repository.nodeSummary.value.displayName)
    }

    @Test
    @Config(shadows = [DnsSdWifiP2pManagerShadow::class])
    fun sosIsQueuedAndAnEmptyOneIsRefused() = offMainThread {
        val namespace = awaitNamespace()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        graph.settings.meshEnabled = true
        // The permission and the setting are applied before startRuntime, and the test stops
        // unless it reports Started.
        assertEquals(MeshEngineStartResult.Started, graph.startRuntime())
        // SOS is the only telemetry sent at emergency priority; status, topology and location
        // reports queue beside it on their own.
        suspend fun queuedSos() = graph.store.recentBundles(namespace, CoreChatMode.SERVER, 250)
            .count { it.priority == MessagePriority.EMERGENCY }

        repository.sendSos("Trapped on the roof").getOrThrow()
        assertEquals(1, queuedSos())

        // The blank SOS is refused and leaves the count at 1.
        assertTrue(repository.sendSos("   ").isFailure)
        assertEquals(1, queuedSos())
    }

    @Test
    @Config(shadows = [DnsSdWifiP2pManagerShadow::class])
    fun aRunningMeshQueuesStatusTopologyAndLocationTelemetryByItself() = offMainThread {
        val namespace = awaitNamespace()
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val locationManager = shadowOf(application.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(true)
        // The fix is stamped with the current time and has 12 m accuracy. It is set before the
        // runtime starts.
        locationManager.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 13.75
                longitude = 100.5
                accuracy = 12f
                time = System.currentTimeMillis()
            },
        )
        graph.settings.meshEnabled = true
        assertEquals(MeshEngineStartResult.Started, graph.startRuntime())

        // Polls every 50 ms for up to 10 s until the queued types equal exactly this set. Any
        // extra or missing type keeps the loop going until the timeout fails the test.
        val expected = setOf(TelemetryType.STATUS, TelemetryType.TOPOLOGY, TelemetryType.GPS)
        withTimeout(10_000) {
            while (queuedTelemetryTypes(namespace) != expected) delay(50)
        }
    }

    private suspend fun queuedTelemetryTypes(namespace: String): Set<TelemetryType> {
        // Takes the encrypted frames of up to 250 recent server bundles.
        val frames = graph.store.recentBundles(namespace, CoreChatMode.SERVER, 250).map { it.encryptedFrame }
        // Keeps the type of each text payload that TelemetryEnvelopeCodec decodes. Undecodable
        // frames, non-text payloads and plain messages give null and drop out.
        return graph.decodeFrames(frames).mapNotNull { decoded ->
            val text = (decoded.getOrNull()?.payload as? MessagePayload.Text)?.value
            text?.let(TelemetryEnvelopeCodec::decodeOrNull)?.type
        }.toSet()
    }

    @Test
    fun nodeRowsAndSummaryReflectAStoreObservation() = offMainThread {
        // A null direct sighting gives the observation REPORTED_VIA_MESH evidence, with a hop
        // count of 2.
        graph.store.upsertNode(observation(awaitNamespace(), "Relay", directSeenMillis = null))

        // Waits up to 10 s for a non-empty node list, and single() proves it has exactly one row.
        val row = withTimeout(10_000) { repository.nodes.first { it.isNotEmpty() } }.single()
        assertEquals("Relay", row.displayName)
        assertEquals(NodeCategory.KNOWN_VIA_MESH, row.category)
        assertEquals(2, row.hopCount)
        // The one stored node counts as one known route.
        assertEquals(1, repository.nodeSummary.value.knownRouteCount)
    }

    @Test
    fun directChatNeedsASelectedNodeOnceReachedByDirectRadio() = offMainThread {
        val namespace = awaitNamespace()
        // Far is known only via the mesh. Near has DIRECT_PREVIOUS evidence with a direct sighting
        // time of now.
        val far = observation(namespace, "Far", directSeenMillis = null).also { graph.store.upsertNode(it) }
        val near = observation(namespace, "Near", directSeenMillis = System.currentTimeMillis())
            .also { graph.store.upsertNode(it) }

        // With no destination selected, the direct send fails and canSend is false.
        assertTrue(repository.sendMessage(ChatMode.DIRECT, "hello").isFailure)
        assertFalse(repository.chatContexts.value.getValue(ChatMode.DIRECT).canSend)
        // A node known only via the mesh can't be chosen for direct chat.
        assertTrue(repository.selectDestination(ChatMode.DIRECT, far.nodeId).isFailure)

        repository.selectDestination(ChatMode.DIRECT, near.nodeId).getOrThrow()
        assertTrue(repository.chatContexts.value.getValue(ChatMode.DIRECT).canSend)
        // After Near is selected, the same send succeeds and the message is listed.
        repository.sendMessage(ChatMode.DIRECT, "hello").getOrThrow()
        assertEquals("hello", repository.messages.value.getValue(ChatMode.DIRECT).single().body)
    }

    @Test
    fun onlyTheSelectedConversationsIncomingMessagesAreMarkedRead() = offMainThread {
        val namespace = awaitNamespace()
        val friend = observation(namespace, "Friend", directSeenMillis = null).also { graph.store.upsertNode(it) }
        val other = observation(namespace, "Other", directSeenMillis = null).also { graph.store.upsertNode(it) }
        // Both messages are stored as passive bundles addressed to this node, in state
        // DESTINATION_STORED.
        val fromFriend = receive(namespace, friend, "are you safe?")
        val fromOther = receive(namespace, other, "need water")
        repository.selectDestination(ChatMode.PASSIVE, friend.nodeId).getOrThrow()

        // The ids are passed as strings. They include one from the unselected conversation and one
        // that isn't a message id at all.
        repository.markMessagesRead(ChatMode.PASSIVE, setOf("$fromFriend", "$fromOther", "not-a-message-id"))

        assertEquals(BundleState.READ, graph.store.bundle(fromFriend)?.state)
        // Only the selected friend's bundle changes state.
        assertNotEquals(BundleState.READ, graph.store.bundle(fromOther)?.state)
        // The PASSIVE list holds just the friend's message, now shown as READ.
        val shown = repository.messages.value.getValue(ChatMode.PASSIVE).single()
        assertEquals("are you safe?", shown.body)
        assertEquals(DeliveryStage.READ, shown.deliveryStage)
    }

    /** Stores a passive message from [from] to this node as the engine keeps a received one. */
    private suspend fun receive(namespace: String, from: NodeObservation, text: String): UUID {
        // A passive text from the observed node to this node.
        val message = MeshMessage.text(
            incidentNamespace = namespace,
            senderId = NodeId(from.nodeId),
            senderName = from.displayName,
            target = MessageTarget.Node(NodeId(graph.settings.nodeId)),
            routePolicy = RoutePolicy.passive(),
            text = text,
        )
        // Encodes the message with a session key derived from the default mesh credential. The use
        // blocks close the credential and the key once encoding finishes.
        val frame = DefaultMeshContext.openCredential().use { credential ->
            SessionKeyDerivation.derive(credential).use { key -> MeshWireCodec().encode(message, key) }
        }
        val now = System.currentTimeMillis()
        // The fields mirror the message. Expiry is createdAt plus ttlSeconds × 1000, so a ttl of
        // 3600 expires 3,600,000 ms after creation. frameHash is the SHA-256 of the encoded frame.
        // The bundle is one hop away and isn't of local origin.
        graph.store.putBundle(
            StoredBundle(
                id = message.id,
                incidentNamespace = namespace,
                senderId = from.nodeId,
                senderName = from.displayName,
                targetType = TargetType.NODE,
                targetValue = graph.settings.nodeId,
                mode = CoreChatMode.PASSIVE,
                maxHops = message.routePolicy.maxHops,
                createdAtMillis = message.createdAtMillis,
                expiresAtMillis = message.createdAtMillis + message.ttlSeconds * 1_000L,
                priority = message.priority,
                payloadType = PayloadType.TEXT,
                encryptedFrame = frame,
                frameHash = MessageDigest.getInstance("SHA-256").digest(frame),
                hopCount = 1,
                localOrigin = false,
                state = BundleState.DESTINATION_STORED,
                updatedAtMillis = now,
            ),
            now,
        )
        // Returns the message id, which is also the bundle's id in the store.
        return message.id
    }

    /**
     * Builds an observation with a random node id, reported now and expiring 60 s later, at hop
     * count 2, with no via node and no direct link. A null [directSeenMillis] gives
     * REPORTED_VIA_MESH evidence. Otherwise the evidence is DIRECT_PREVIOUS and the last direct
     * sighting is that time.
     */
    private fun observation(namespace: String, name: String, directSeenMillis: Long?): NodeObservation {
        val now = System.currentTimeMillis()
        return NodeObservation(
            incidentNamespace = namespace,
            nodeId = UUID.randomUUID().toString(),
            displayName = name,
            evidence = if (directSeenMillis == null) NodeEvidence.REPORTED_VIA_MESH else NodeEvidence.DIRECT_PREVIOUS,
            lastDirectSeenMillis = directSeenMillis,
            lastReportedMillis = now,
            reportExpiresMillis = now + 60_000,
            viaNodeId = null,
            hopCount = 2,
            signalDbm = null,
            capabilitiesJson = "{}",
            directLinked = false,
        )
    }
}
