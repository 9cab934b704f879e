package org.alvora.app.core.mesh

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.ReceiptObjective
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.protocol.LinkEnvelope
import org.alvora.app.core.security.SessionKeyMaterial

class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val capabilitiesProvider: () -> String,
) : MeshEngineControl {

    override val state: StateFlow<MeshEngineState>

    private var gatewayAnnouncementRevision = 0L
    private var lastAnnouncementMillis = 0L
    private var latestAnnouncementId: UUID? = null

    private suspend fun emitReceipt(
        message: MeshMessage,
        stage: AckStage,
        nowMillis: Long,
        issuerId: NodeId = config.localNodeId,
        issuerSequence: Long = stage.progressRank(message.routePolicy.mode).toLong(),
        objective: ReceiptObjective = receiptObjectiveFor(message),
    ) {
        // Passive messages and stages not allowed for the mode produce no receipt.
        if (!message.allowsReceiptGeneration || !stage.isAllowedFor(message.routePolicy.mode)) return
        // Without a persisted bundle there is no frame hash to cite, so no receipt is produced.
        val frameHash = persistence.bundle(message.id)?.frameHash ?: return
        val receipt = DeliveryReceipt(
            messageId = message.id,
            mode = message.routePolicy.mode,
            stage = stage,
            actorId = config.localNodeId,
            actorDisplayName = config.displayName,
            actorTimeEpochMillis = nowMillis.coerceAtLeast(1),
            originalFrameHashHex = frameHash.lowerHex(),
            objective = objective,
            issuerId = issuerId,
            issuerSequence = issuerSequence.coerceAtLeast(1),
        )
        // A receipt for someone else's message travels back to the sender as its own message. A
        // receipt for a locally sent message only updates that message's bundle state.
        if (message.senderId != config.localNodeId) {
            val receiptReturn = MeshRouting.receiptReturnRoute(message)
            // Deriving the id from the receipt's deduplication key means the same receipt emitted
            // again gets the same message id, so repeats collapse instead of flooding the mesh.
            val receiptId = UUID.nameUUIDFromBytes(
                "AlvoRaReceipt/v1|${receipt.deduplicationKey}".encodeToByteArray(),
            )
            val receiptMessage = MeshMessage(
                id = receiptId,
                incidentId = sessionKey.incidentNamespace,
                senderId = config.localNodeId,
                senderDisplayName = config.displayName,
                target = receiptReturn.target,
                routePolicy = receiptReturn.policy,
                createdAtEpochMillis = nowMillis.coerceAtLeast(1),
                ttlSeconds = config.receiptTtlSeconds,
                priority = MessagePriority.HIGH,
                payload = MessagePayload.Receipt(receipt),
            )
            // The receipt is stored without an immediate offer, then its persisted bundle is
            // offered. If storing does not return Stored, the receipt is neither offered nor
            // recorded.
            if (storeLocalMessage(receiptMessage, nowMillis, offerImmediately = false) !is MeshSubmitResult.Stored) return
            persistence.bundle(receiptId)?.let { offerBundle(it) }
            persistence.recordReceipt(sessionKey.incidentNamespace, receipt, nowMillis)
            return
        }
        val record = persistence.recordReceipt(sessionKey.incidentNamespace, receipt, nowMillis)
        // Only receipts the store accepts advance the bundle state, so duplicates or rejected
        // stages leave it unchanged.
        if (!record.accepted) return
        val bundle = persistence.bundle(message.id) ?: return
        advanceBundleState(bundle, receipt.toBundleState(), nowMillis)
    }

    /**
     * A node target is checked first, so direct messages always expect DESTINATION_READ, even in
     * SERVER mode.
     */
    private fun receiptObjectiveFor(original: MeshMessage): ReceiptObjective = when {
        original.target is MessageTarget.Node -> ReceiptObjective.DESTINATION_READ
        original.routePolicy.mode == ChatMode.SERVER &&
            original.priority == MessagePriority.EMERGENCY -> ReceiptObjective.RESOLVED
        original.routePolicy.mode == ChatMode.SERVER ->
            ReceiptObjective.OPERATOR_ACKNOWLEDGED
        else -> ReceiptObjective.DESTINATION_READ
    }

    private suspend fun createNodeAnnouncement(
        nowMillis: Long,
        serverRevision: Long = gatewayAnnouncementRevision,
    ) {
        val created = nowMillis.coerceAtLeast(1)
        // With a 60000 ms interval, a creation time of 125000 falls in window 2. The same window,
        // capabilities and revision yield the same announcement id.
        val windowIndex = created / config.announcementIntervalMillis
        val freshCapabilities = capabilitiesProvider()
        val payload = MessagePayload.NodeAnnouncement(
            announcedNodeId = config.localNodeId,
            displayName = config.displayName,
            capabilitiesManifestJson = freshCapabilities,
            issuedAtEpochMillis = created,
            expiresAtEpochMillis = created + config.announcementLifetimeMillis,
            0,
        )
        // TTL rounds the lifetime up to whole seconds, capped at 604800. For example, 1500 ms
        // gives 2 s.
        val message = MeshMessage(
            announcementMessageId(
                sessionKey.incidentNamespace,
                config.localNodeId,
                windowIndex,
                freshCapabilities,
                serverRevision,
            ),
            incidentId = sessionKey.incidentNamespace,
            senderId = config.localNodeId,
            senderDisplayName = config.displayName,
            target = MessageTarget.Broadcast,
            routePolicy = RoutePolicy.passive(),
            createdAtEpochMillis = created,
            ttlSeconds = ((config.announcementLifetimeMillis + 999L) / 1000L).coerceAtMost(604_800L).toInt(),
            priority = MessagePriority.NORMAL,
            payload = payload,
        )
        latestAnnouncementId = message.id
        storeLocalMessage(message, created, offerImmediately = true)
        lastAnnouncementMillis = created
    }

    private suspend fun sendInventory(peerId: String, nowMillis: Long) {
        val digest = persistence.inventoryIds(
            sessionKey.incidentNamespace,
            nowMillis,
            config.inventoryLimit,
        )
        sendEnvelope(peerId, LinkEnvelope.Inventory(digest), countBundle = false)
    }
}
