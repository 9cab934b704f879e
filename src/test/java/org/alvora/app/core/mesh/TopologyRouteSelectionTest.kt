/*
 * Drives TopologyRouteSelection.selectPeers over a fixed set of four linked peer ids. Each
 * StoredBundle comes from the bundle helper, and each TopologyRoutingContext comes from the local
 * select function. One test walks through direct, broadcast, unmapped-node, emergency and
 * gateway-server cases, checking either the chosen peer ids or the PeerSelectionReason.
 */
package org.alvora.app.core.mesh

import java.util.UUID
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.TargetType
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.StoredBundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopologyRouteSelectionTest {
    private val peers = setOf("p1", "p2", "p3", "p4")

    @Test
    fun peerChoiceFollowsModeTargetAndWarmup() {
        // The clock defaults to 1_000L, the same instant as every bundle's createdAtMillis, so
        // calls without now see no time passed since creation. The gateway flag is false unless a
        // case sets it.
        fun select(bundle: StoredBundle, now: Long = 1_000L, gateway: Boolean = false) =
            TopologyRouteSelection.selectPeers(bundle, TopologyRoutingContext(peers, emptyList(), gateway, now))

        // Direct bundles leave only their origin and only towards the target.
        assertEquals(listOf("p2"), select(bundle(ChatMode.DIRECT, TargetType.NODE, "p2")).peerIds)
        // hopCount = 1 also turns localOrigin off in the helper, and direct bundles get maxHops 1,
        // so this relayed direct bundle yields no peers.
        assertEquals(emptyList<String>(), select(bundle(ChatMode.DIRECT, TargetType.NODE, "p2", hopCount = 1)).peerIds)
        // Broadcasts are gossiped to every linked peer.
        assertEquals(peers.sorted(), select(bundle(ChatMode.PASSIVE, TargetType.BROADCAST, "*")).peerIds)
        // An unmapped node waits out the warm-up, then is sprayed to two peers; emergencies go to all.
        val unmapped = bundle(ChatMode.PASSIVE, TargetType.NODE, "far-node")
        assertEquals(PeerSelectionReason.MAPPING_WARMUP, select(unmapped).reason)
        // At now = 20_000L, 19_000 ms have passed since creation, and the bundle is not yet
        // expired at 100_000L. Only the count of two is checked, not which peers are picked.
        assertEquals(2, select(unmapped, now = 20_000L).peerIds.size)
        val emergency = bundle(ChatMode.PASSIVE, TargetType.NODE, "far-node", MessagePriority.EMERGENCY)
        assertEquals(peers.sorted(), select(emergency).peerIds)
        // A server bundle stays with a local gateway.
        val server = select(bundle(ChatMode.SERVER, TargetType.SERVER, "@gateway"), gateway = true)
        assertEquals(PeerSelectionReason.LOCAL_GATEWAY, server.reason)
        assertEquals(emptyList<String>(), server.peerIds)
    }

    private fun bundle(
        mode: ChatMode,
        targetType: TargetType,
        target: String,
        priority: MessagePriority = MessagePriority.NORMAL,
        hopCount: Int = 0,
    ) = StoredBundle(
        id = UUID.randomUUID(), incidentNamespace = "ho0I0hOcS4HZ", senderId = "origin", senderName = "Origin",
        targetType = targetType, targetValue = target, mode = mode, maxHops = if (mode == ChatMode.DIRECT) 1 else 6,
        createdAtMillis = 1_000L, expiresAtMillis = 100_000L, priority = priority, payloadType = PayloadType.TEXT,
        encryptedFrame = byteArrayOf(1), frameHash = ByteArray(32), hopCount = hopCount, localOrigin = hopCount == 0,
        state = BundleState.QUEUED, updatedAtMillis = 1_000L,
    )
}
