package org.alvora.app.core.mesh

import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.NodeEvidence
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot

class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    internal val clock: () -> Long,
    private val monotonicClock: () -> Long,
    private val scope: CoroutineScope,
) : MeshEngineControl {
    private var latestAnnouncementId: UUID? = null
    private var runtime: Runtime? = null
    private val mutableState = MutableStateFlow(MeshEngineState())
    private val peerRecoveryLedger = PeerRecoveryLedger()
    private val peerRecoveryJobs = mutableMapOf<String, Job>()
    private val currentLinkIds = mutableMapOf<String, Long>()

    private fun schedulePeerRecovery(peerId: String, token: Long, delayMillis: Long) {
        val active = runtime ?: return
        val runGeneration = active.generation
        // Only one recovery timer per peer: a new one replaces and cancels the previous one.
        peerRecoveryJobs.remove(peerId)?.cancel()
        // The coroutine name carries at most the first 12 characters of the peer ID.
        val job = scope.launch(CoroutineName("AlvoRaPeerRecovery-${peerId.take(PRIVATE_ID_LOG_LENGTH)}")) {
            delay(delayMillis)
            val current = runtime ?: return@launch
            // A timer started under an earlier runtime generation must not expire peers after a
            // restart.
            if (current.generation != runGeneration) return@launch
            expirePeerRecovery(peerId, token)
        }
        peerRecoveryJobs[peerId] = job
    }

    private suspend fun handleTransportSnapshotChanged(observedSnapshot: MeshTransportSnapshot) {
        // Prefer the live transport snapshot over the event's copy, so a stale emission cannot
        // overwrite newer phase data.
        val snapshot = runtime?.transport?.snapshot?.value ?: observedSnapshot
        val transportStopped = !snapshot.running &&
            (
                snapshot.phase == MeshTransportPhase.STOPPED ||
                    snapshot.phase == MeshTransportPhase.ERROR
                )
        if (transportStopped) {
            val previouslyLinked = mutableState.value.linkedPeerIds
            val previouslyRecovering = mutableState.value.recoveringPeerIds
            cancelPeerRecoveryTimers()
            // In-memory state is cleared before persistence, so a persistence failure still leaves
            // no linked or recovering peers.
            updateState(
                linkedPeerIds = emptySet(),
                recoveringPeerIds = emptySet(),
                snapshot = snapshot,
            )
            if (previouslyLinked.isEmpty() && previouslyRecovering.isEmpty()) return
            // Every write is attempted; the first failure is rethrown with later ones attached as
            // suppressed.
            var persistenceFailure: Throwable? = null
            if (previouslyLinked.isNotEmpty()) {
                try {
                    persistence.markAllLinksOffline(sessionKey.incidentNamespace, clock())
                } catch (failure: Throwable) {
                    persistenceFailure = persistenceFailure?.also {
                        it.addSuppressed(failure)
                    } ?: failure
                }
            }
            // Recovering peers are no longer in linkedPeerIds, so each is marked offline on its
            // own.
            previouslyRecovering.forEach { peerId ->
                try {
                    persistence.markLinkOffline(sessionKey.incidentNamespace, peerId, clock())
                } catch (failure: Throwable) {
                    persistenceFailure = persistenceFailure?.also {
                        it.addSuppressed(failure)
                    } ?: failure
                }
            }
            persistenceFailure?.let { throw it }
            return
        }
        updateState(snapshot = snapshot)
        if (!snapshot.isAuthoritativeForLinkRemoval()) return

        // Peers missing from an authoritative snapshot enter recovery instead of being dropped at once.
        var snapshotFailure: Throwable? = null
        (mutableState.value.linkedPeerIds - snapshot.linkedPeerIds).forEach { peerId ->
            try {
                beginPeerRecovery(peerId)
            } catch (failure: Throwable) {
                snapshotFailure = snapshotFailure?.also { it.addSuppressed(failure) } ?: failure
            }
        }
        snapshotFailure?.let { throw it }
    }

    private suspend fun beginPeerRecovery(peerId: String) {
        if (peerId !in mutableState.value.linkedPeerIds) return
        // Dropping the link ID means a late close for the withdrawn link fails the currentLinkIds
        // check in handleLinkClosed.
        currentLinkIds.remove(peerId)
        val withdrawnLinks = mutableState.value.linkedPeerIds - peerId
        val recovery = peerRecoveryLedger.begin(
            peerId = peerId,
            nowMillis = monotonicClock(),
        )
        updateState(
            linkedPeerIds = withdrawnLinks,
            recoveringPeerIds = peerRecoveryLedger.peerIds(),
        )
        schedulePeerRecovery(
            peerId = recovery.peerId,
            token = recovery.token,
            delayMillis = config.linkRecoveryGraceMillis,
        )
        // Persisted last, so if it throws, the in-memory recovery and its timer still stand.
        persistence.markLinkRecovering(sessionKey.incidentNamespace, peerId)
    }

    private fun MeshTransportSnapshot.isAuthoritativeForLinkRemoval(): Boolean {
        // ERROR counts only while running; a stopped ERROR transport is handled by the full-stop
        // path above.
        return running && phase in setOf(
            MeshTransportPhase.DISCOVERING,
            MeshTransportPhase.CONNECTING,
            MeshTransportPhase.NETWORK_READY,
            MeshTransportPhase.GROUP_FORMED,
            MeshTransportPhase.LINKED,
            MeshTransportPhase.BACKOFF,
            MeshTransportPhase.ERROR,
        )
    }

    private suspend fun observeDiscoveredPeer(event: MeshTransportEvent.PeerDiscovered) {
        val peer = event.peer
        persistence.upsertNode(
            NodeObservation(
                incidentId = sessionKey.incidentNamespace,
                peerId = peer.peerId,
                displayName = peer.peerId,
                evidence = NodeEvidence.DIRECT_PREVIOUS,
                lastDirectSeenEpochMillis = null,
                lastMayHaveSeenEpochMillis = peer.lastSeenMillis,
                expiresAtEpochMillis = peer.lastSeenMillis + config.announcementLifetimeMillis,
                rssi = null,
                signalBars = null,
                locationJson = null,
                capabilitiesJson = "{}",
                isSimulated = false,
            ),
        )
    }

    private suspend fun handleLinkOpened(
        peerId: String,
        linkId: Long,
    ) {
        // Link IDs must be positive; a bad ID records an error and changes no link state.
        if (linkId <= 0L) {
            updateState(
                lastError = "Transport reported an invalid link ID for $peerId",
            )
            return
        }
        // A repeated open for the same live link is ignored, but the same ID re-links a peer that
        // left linkedPeerIds.
        if (currentLinkIds[peerId] == linkId && peerId in mutableState.value.linkedPeerIds) return
        val openedAt = clock()
        currentLinkIds[peerId] = linkId
        peerRecoveryJobs.remove(peerId)?.cancel()
        peerRecoveryLedger.linkedAgain(peerId)
        updateState(
            linkedPeerIds = mutableState.value.linkedPeerIds + peerId,
            recoveringPeerIds = peerRecoveryLedger.peerIds(),
        )
        persistence.upsertNode(
            NodeObservation(
                incidentId = sessionKey.incidentNamespace,
                peerId = peerId,
                displayName = peerId,
                evidence = NodeEvidence.DIRECT_ACTIVE,
                lastDirectSeenEpochMillis = openedAt,
                lastMayHaveSeenEpochMillis = openedAt,
                expiresAtEpochMillis = openedAt + config.announcementLifetimeMillis,
                rssi = null,
                signalBars = 1,
                locationJson = null,
                capabilitiesJson = "{}",
                isSimulated = true,
            ),
        )

        // A new link first receives the latest announcement, if still stored, then the inventory.
        latestAnnouncementId?.let { id ->
            persistence.bundle(id)?.let { announcement ->
                sendBundle(
                    peerId,
                    announcement,
                    routingContext(openedAt),
                )
            }
        }
        sendInventory(peerId, openedAt)
    }

    private suspend fun handleLinkClosed(peerId: String?, linkId: Long) {
        if (peerId == null) return

        // Ignore close events for a link that has since been replaced by a newer one.
        if (currentLinkIds[peerId] != linkId) return
        if (peerId !in mutableState.value.linkedPeerIds) return
        beginPeerRecovery(peerId)
    }

    private companion object {
        const val PRIVATE_ID_LOG_LENGTH = 12
    }
}
