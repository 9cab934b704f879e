package org.alvora.app.core.mesh

import java.util.UUID
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.core.protocol.LinkEnvelope
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.StoredBundle
import org.alvora.app.core.transport.TransportEnqueueResult

class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val gateway: MeshGateway?,
    private val clock: () -> Long
) : MeshEngineControl {

    private val mutableState = MutableStateFlow(MeshEngineState())

    private val gatewayPushInFlight = mutableSetOf<UUID>()

    private val gatewayLastAttemptMillis = linkedMapOf<UUID, Long>()

    private var runtime: Runtime? = null

    private var gatewayAnnouncementRevision = 0L

    private var gatewayPollInFlight = false

    private var gatewayEvidencePollInFlight = false

    private var gatewayCommandAckBatch: GatewayCommandAckBatch? = null

    private var lastGatewayPollMillis = Long.MIN_VALUE

    private var lastSyncMillis = 0L

    private suspend fun syncEveryContact() {
        val now = clock()
        mutableState.value.linkedPeerIds.forEach { sendInventory(it, now) }
        lastSyncMillis = now
        scheduleGatewayWork(now)
    }

    private suspend fun handleGatewayAvailabilityChanged() {
        val activeRuntime = runtime ?: return
        val now = clock()
        if (!gatewayAvailable()) {
            gateway?.cancelInFlight()
            // Children are cancelled and joined before the in-flight markers are cleared, so the
            // reset happens only after those jobs have stopped. The list is a snapshot taken
            // before any cancel runs.
            activeRuntime.gatewayJob.children.toList().forEach { job -> job.cancelAndJoin() }
            gatewayPushInFlight.clear()
            gatewayLastAttemptMillis.clear()
            gatewayPollInFlight = false
            gatewayEvidencePollInFlight = false
            gatewayCommandAckBatch = null
        } else {
            // Attempt times from before the gateway came back are dropped, and the last poll time
            // is reset.
            gatewayLastAttemptMillis.clear()
            lastGatewayPollMillis = 0L
        }
        // The revision wraps back to 1 instead of overflowing.
        gatewayAnnouncementRevision = if (gatewayAnnouncementRevision == Long.MAX_VALUE) 1 else gatewayAnnouncementRevision + 1
        // An announcement is made on both transitions, each with a new revision.
        createNodeAnnouncement(now, gatewayAnnouncementRevision)
        // Availability is checked again after the suspending announcement call.
        if (gatewayAvailable()) {
            scheduleGatewayWork(now)
        }
    }

    private fun gatewayAvailable(): Boolean = config.gatewayEnabled && gateway?.isAvailable == true

    private suspend fun offerBundle(bundle: StoredBundle, excludePeerId: String? = null) {
        val now = clock()
        val routing = routingContext(now, excludePeerId)
        TopologyRouteSelection.selectPeers(bundle, routing).peerIds.forEach { peerId ->
            sendBundle(peerId, bundle, routing)
        }
    }

    private suspend fun routingContext(
        nowMillis: Long,
        excludePeerId: String? = null
    ): TopologyRoutingContext {
        return TopologyRoutingContext(
            candidatePeerIds = mutableState.value.linkedPeerIds - setOfNotNull(excludePeerId),
            nodes = persistence.nodes(sessionKey.incidentNamespace, nowMillis),
            gatewayAvailable = gatewayAvailable(),
            nowMillis = nowMillis
        )
    }

    private suspend fun sendBundle(
        peerId: String,
        bundle: StoredBundle,
        routing: TopologyRoutingContext? = null
    ) {
        if (!MeshRouting.shouldOffer(bundle, peerId)) return
        val offerNow = clock()
        // Without a passed context, a fresh one is built, and the peer must still be one of the
        // selected peers.
        val activeRouting = routing ?: routingContext(offerNow)
        if (peerId !in TopologyRouteSelection.selectPeers(bundle, activeRouting).peerIds) return
        // Skip peers that were already offered this bundle within the last 15 seconds.
        if (persistence.hasRecentTransferOffer(
                bundleId = bundle.id,
                peerId = peerId,
                sinceMillis = subtractFloorZero(offerNow, 15000L)
            )
        ) return
        val envelope = LinkEnvelope.Bundle(
            bundleId = bundle.id.toString(),
            hopCount = bundle.hopCount + 1,
            encryptedFrame = bundle.encryptedFrame
        )
        val result = sendEnvelope(peerId, envelope, countBundle = true)
        // The offer is recorded only when queued, so a failed enqueue does not block a retry
        // inside the 15-second window.
        if (result is TransportEnqueueResult.Queued) {
            persistence.recordTransferOffer(
                bundleId = bundle.id,
                peerId = peerId,
                createdAtMillis = offerNow
            )
        }
    }
}
