package org.alvora.app.core.mesh

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.protocol.LinkEnvelope
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.NodeEvidence
import org.alvora.app.core.store.NodeObservation

class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val clock: () -> Long,
    private val state: StateFlow<MeshEngineState>,
    private val codec: MeshWireCodec,
) : MeshEngineControl {

    private suspend fun observeAnnouncement(
        peerId: String,
        linkHopCount: Int,
        announcement: MessagePayload.NodeAnnouncement,
    ) {
        // An announcement counts as direct only when it arrived over one hop and the announcing
        // node is the link peer itself; anything else is recorded as a report relayed by that
        // peer.
        val direct = linkHopCount == 1 && announcement.nodeId.value == peerId
        persistence.upsertNode(
            NodeObservation(
                incidentNamespace = sessionKey.incidentNamespace,
                nodeId = announcement.nodeId.value,
                displayName = announcement.displayName,
                evidence = if (direct) NodeEvidence.DIRECT_ACTIVE else NodeEvidence.REPORTED_VIA_MESH,
                directLastSeenAtMillis = if (direct) announcement.observedAtMillis else null,
                reportedAtMillis = announcement.observedAtMillis,
                exp = announcement.reportExpiresAtMillis,
                reportedByNodeId = if (direct) null else peerId,
                hopCount = linkHopCount,
                reachableNodeIds = null,
                capabilitiesJson = announcement.capabilitiesJson,
                isDirectLink = direct,
            ),
        )
    }

    private suspend fun handleStoreAck(peerId: String, encodedBundleId: String) {
        val messageId = try {
            val parsed = UUID.fromString(encodedBundleId)
            // UUID.fromString also accepts non-canonical spellings, so the round-trip check
            // rejects any ID that differs from its canonical form in more than letter case. The
            // require failure lands in the same catch.
            require(parsed.toString().equals(encodedBundleId, ignoreCase = true)) { "Non-canonical UUID" }
            parsed
        } catch (_: IllegalArgumentException) {
            rejectFrame("STORE_ACK contains an invalid bundle ID")
            return
        }
        val now = clock()
        val bundle = persistence.bundle(messageId) ?: return
        // Bundles from another incident namespace are ignored silently, without rejecting the
        // frame.
        if (bundle.incidentNamespace != sessionKey.incidentNamespace) return
        // Only trust acks for bundles offered to this peer within the last 30 minutes.
        val hasRecentOffer = persistence.hasRecentTransferOffer(
            messageId = messageId,
            peerId = peerId,
            sinceMillis = subtractFloorZero(now, 30 * 60_000L),
        )
        if (!hasRecentOffer) {
            rejectFrame("STORE_ACK has no recent transfer-offer evidence for this peer")
            return
        }
        val proposed = when (bundle.mode) {
            ChatMode.DIRECT -> {
                // A direct bundle reaches DESTINATION_STORED only when the acking peer is the
                // target and the bundle has no hops. Otherwise the ack is dropped before anything
                // is marked sent.
                if (bundle.targetValue != peerId || bundle.hopCount != 0) return
                BundleState.DESTINATION_STORED
            }
            ChatMode.PASSIVE, ChatMode.SERVER -> BundleState.RELAY_STORED
        }
        persistence.markSent(messageId, peerId, now)
        advanceBundleState(bundle, proposed, now)
    }

    private suspend fun sendStoreAck(peerId: String, bundleId: UUID) {
        sendEnvelope(
            peerId,
            LinkEnvelope.StoreAck(bundleId.toString()),
            countBundle = false,
        )
    }

    private suspend fun handleMarkLocalStage(messageId: UUID, stage: AckStage): Boolean {
        val bundle = persistence.bundle(messageId) ?: return false
        val message = runCatching {
            codec.decode(bundle.encryptedFrame, sessionKey)
        }.getOrElse {
            return false
        }
        val target = message.target as? MessageTarget.Node ?: return false
        if (target.nodeId != config.localNodeId || !message.allowsReceiptGeneration) return false
        if (!stage.isAllowedFor(message.routePolicy.mode)) return false
        // Stages other than DELIVERED and READ map to no local bundle state, so they are refused
        // even when the mode allows them.
        if (stage != AckStage.DELIVERED && stage != AckStage.READ) return false
        val now = clock()
        val proposed = if (stage == AckStage.READ) BundleState.READ else BundleState.DELIVERED
        advanceBundleState(bundle, proposed, now)
        // The receipt is emitted only after the bundle state has advanced.
        emitReceipt(message, stage, now)
        return true
    }

    private suspend fun applyReceipt(
        receipt: DeliveryReceipt,
        authenticatedReporterId: NodeId,
        nowMillis: Long,
    ): Boolean {
        // A receipt may only speak for the node that authenticated the link.
        if (receipt.reporterId != authenticatedReporterId) return false
        val original = persistence.bundle(receipt.originalMessageId) ?: return false
        val originalMessage = runCatching {
            codec.decode(original.encryptedFrame, sessionKey)
        }.getOrElse {
            return false
        }
        if (
            !MeshRouting.receiptMatchesOriginal(
                original = originalMessage,
                receipt = receipt,
                nowMillis = nowMillis,
                maxFutureClockSkewMillis = config.maxFutureClockSkewMillis,
                expectedMessageId = original.frameHash.lowerHex(),
            )
        ) {
            return false
        }
        val leaseRecorded = persistence.recordReceipt(
            incidentNamespace = sessionKey.incidentNamespace,
            receipt = receipt,
            nowMillis = nowMillis,
        )
        // Receipts the store does not accept change no bundle state.
        if (!leaseRecorded.accepted) return false
        // Bundles that started here, or that are addressed to this node, are kept for the chat
        // view rather than retired on terminal evidence.
        val preserveAsChatOrigin = original.localOrigin ||
            (originalMessage.target as? MessageTarget.Node)?.nodeId == config.localNodeId
        if (receipt.isTerminalEvidence && !preserveAsChatOrigin) {
            persistence.retireBundleForTerminalReceipt(
                messageId = original.id,
                originalFrameHash = original.frameHash,
                receipt = receipt,
                nowMillis = nowMillis,
            )
            return true
        }
        advanceBundleState(original, receipt.toBundleState(), nowMillis)
        return true
    }
}
