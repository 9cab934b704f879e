/*
 * Feeds LanPeerEndpoint observations to a LanDialCoordinator for node-a in incident-1 after
 * discovery epoch 1 begins. It checks each rejection reason, a first add, a same-instance refresh
 * and the resulting address list.
 */
package org.alvora.app.core.transport.lan

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanDialCoordinatorTest {
    private fun endpoint(
        peerId: String = "node-b",
        namespace: String = "incident-1",
        instanceId: String = "i-one",
        host: String = "192.0.2.10",
        epoch: Long = 1L,
    ) = LanPeerEndpoint(peerId, namespace, 4, instanceId, host, emptyList(), 40123, 1_000L, epoch)

    @Test
    fun observationRulesAndAddressMerge() {
        val coordinator = LanDialCoordinator(LanTransportConfig(localPeerId = "node-a", incidentNamespace = "incident-1"))
        coordinator.beginDiscoveryEpoch(1L)

        assertEquals(LanPeerObservationResult.REJECTED_SELF, coordinator.observe(endpoint(peerId = "node-a")))
        assertEquals(LanPeerObservationResult.REJECTED_CONTEXT, coordinator.observe(endpoint(namespace = "incident-2")))
        // An endpoint stamped with epoch 2 is refused while the coordinator is in epoch 1.
        assertEquals(LanPeerObservationResult.REJECTED_STALE_EPOCH, coordinator.observe(endpoint(epoch = 2L)))
        assertEquals(LanPeerObservationResult.ADDED, coordinator.observe(endpoint()))
        // Once i-one is known for node-b, another instance id counts as a conflict, not a
        // replacement.
        assertEquals(LanPeerObservationResult.REJECTED_CONFLICT, coordinator.observe(endpoint(instanceId = "i-two")))
        assertEquals(LanPeerObservationResult.REFRESHED, coordinator.observe(endpoint(host = "192.0.2.11")))
        // The refreshed host comes first, and the earlier host is kept behind it.
        assertEquals(
            listOf("192.0.2.11", "192.0.2.10"),
            coordinator.discoveryEndpoint("node-b")?.addressCandidates,
        )
    }
}
