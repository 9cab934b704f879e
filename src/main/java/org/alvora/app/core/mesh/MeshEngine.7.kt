package org.alvora.app.core.mesh

import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.core.performance.InventoryDiffEngine
import org.alvora.app.core.protocol.LinkEnvelope
import org.alvora.app.core.protocol.LinkEnvelopeCodec
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.StoredBundle

class MeshEngine(
    private val transport: MeshTransport,
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig = MeshEngineConfig(),
    @PublishedApi internal val clock: () -> Long = { System.currentTimeMillis() },
    private val monotonicClock: () -> Long = { SystemClock.elapsedRealtime() }
) : MeshEngineControl {
    private val mutableState = MutableStateFlow(MeshEngineState())

    private val inventoryDiffEngine = InventoryDiffEngine()
    private val peerRecoveryLedger = PeerRecoveryLedger(config.linkLossGraceMs)
    private val peerRecoveryJobs = mutableMapOf<String, Job>()
    private val currentLinkIds = mutableMapOf<String, Long>()

    private suspend fun handlePeerRecoveryElapsed(peerId: String, token: Long) {
        when (val decision = peerRecoveryLedger.evaluateExpiry(peerId, token, monotonicClock())) {
            // Stale returns without touching peerRecoveryJobs, so an outdated timer cannot remove
            // the current job.
            PeerRecoveryLedger.ExpiryDecision.Stale -> return
            is PeerRecoveryLedger.ExpiryDecision.Wait -> {
                // Reschedules with the same token for the time still left.
                schedulePeerRecovery(peerId, token, decision.remainingMillis)
                return
            }
            PeerRecoveryLedger.ExpiryDecision.Expired -> Unit
        }
        peerRecoveryJobs.remove(peerId)
        // A peer that linked again during the grace period is not marked offline.
        if (peerId in mutableState.value.linkedPeerIds) return
        try {
            persistence.markLinkOffline(
                namespace = sessionKey.incidentNamespace,
                peerId = peerId,
                occurredAtEpochMillis = clock()
            )
        } finally {
            // Runs in finally so state is refreshed even if markLinkOffline throws.
            updateState(peerIds = peerRecoveryLedger.peerIds())
        }
    }

    private fun cancelPeerRecoveryTimers() {
        peerRecoveryJobs.values.forEach(Job::cancel)
        peerRecoveryJobs.clear()
        peerRecoveryLedger.clear()
        currentLinkIds.clear()
    }

    private suspend fun handleLinkFrame(peerId: String, frame: ByteArray) {
        val envelope = runCatching { LinkEnvelopeCodec.decode(frame) }
            .getOrElse { error ->
                rejectFrame(reason = error.safeMessage())
                return
            }
        when (envelope) {
            is LinkEnvelope.Inventory -> handleInventory(peerId, envelope)
            is LinkEnvelope.Bundle -> processInboundBundle(
                sourcePeerId = peerId,
                advertisedBundleId = envelope.bundleId,
                observedHopCount = envelope.hopCount,
                rawFrame = envelope.rawFrame,
                acknowledgeLink = true
            )
            is LinkEnvelope.StoreAck -> handleStoreAck(peerId, envelope.bundleId)
        }
    }

    private suspend fun handleInventory(peerId: String, inventory: LinkEnvelope.Inventory) {
        // One timestamp serves the inventory query, send candidates and routing.
        val occurredAt = clock()
        val localLookup = persistence.inventoryIds(sessionKey.incidentNamespace, occurredAt, config.inventoryLimit)
            .mapNotNull { encoded -> parseCanonicalUuid(encoded)?.let { encoded to it } }
        val localIds = localLookup.map(Pair<String, UUID>::second)
        val remoteIds = inventory.bundleIds.mapNotNull(::parseCanonicalUuid)
        val missingIndexes = inventoryDiffEngine.missingIndices(
            localInventory = inventoryDiffEngine.pack(localIds),
            remoteInventory = inventoryDiffEngine.pack(remoteIds)
        )
        // The diff returns positions in the local list, so each index maps back to the stored
        // string form of that local id.
        val missingIds = missingIndexes.asSequence().map { index -> localLookup[index].first }.toHashSet()
        // Nothing to offer, so the store and routing work is skipped.
        if (missingIds.isEmpty()) return
        val stored = persistence.sendCandidates(
            namespace = sessionKey.incidentNamespace,
            peerId = peerId,
            ifNoneMatch = inventory.bundleIds.toHashSet(),
            bundleIds = missingIds,
            nowEpochMillis = occurredAt,
            limit = 256
        )
        val routing = routingContext(occurredAt)
        stored.asSequence()
            .filter { bundle -> bundle.id.toString() in missingIds }
            .sortedWith(
                compareBy<StoredBundle> { it.nextRetryAtEpochMillis }
                    .thenByDescending { it.priority }
                    .thenBy { it.createdAtEpochMillis }
                    .thenBy { it.id }
            )
            .filter { bundle ->
                peerId in TopologyRouteSelection.selectPeers(bundle, routing).peerIds
            }
            .take(config.maxBundlesPerContact)
            .forEach { bundle -> sendBundle(peerId, bundle, routing) }
    }

}
