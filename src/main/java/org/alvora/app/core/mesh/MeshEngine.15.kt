package org.alvora.app.core.mesh

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import kotlin.Result
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.StoredBundle

class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val codec: MeshWireCodec
) : MeshEngineControl {

    private var gatewayCommandAckBatch: GatewayCommandAckBatch? = null
    private var gatewayCommandCursor: String? = null

    private enum class InboundOutcome {
        COMMITTED, DUPLICATE, PERMANENT_REJECT, RETRYABLE_REJECT
    }

    private suspend fun applyTrustedGatewayEvidence(
        transferId: String,
        receipt: DeliveryReceipt,
        nowMillis: Long
    ): Boolean {
        // Evidence for any other transfer is not checked and counts as accepted.
        if (transferId != serverTransferId(sessionKey.incidentNamespace)) return true
        if (receipt.reporterId != config.localNodeId ||
            receipt.issuerId != NodeId("command-server") ||
            receipt.originalMode != ChatMode.SERVER ||
            !receipt.isEvidenceBound) {
            return false
        }
        val originalBundle = persistence.bundle(receipt.originalMessageId)
        // A frame that fails to decode ends the whole method with false rather than being treated
        // as a missing original.
        val original = originalBundle
            ?.let { bundle -> runCatching { codec.decode(bundle.encryptedFrame, sessionKey) }.getOrElse { return false } }
        // With no local original, the receipt is only recorded and then relayed by broadcast with
        // a passive policy.
        if (original == null) {
            if (!persistence.recordReceipt(sessionKey.incidentNamespace, receipt, nowMillis).accepted) return false
        } else {
            // originalBundle is non-null here because original was decoded from it.
            if (original.incidentNamespace != sessionKey.incidentNamespace ||
                original.target !is MessageTarget.Server ||
                !MeshRouting.receiptMatchesOriginal(
                    original,
                    receipt,
                    nowMillis,
                    config.maxFutureClockSkewMillis,
                    requireNotNull(originalBundle).frameHash.lowerHex()
                ) ||
                !applyReceipt(receipt, config.localNodeId, nowMillis)) {
                return false
            }
            // A receipt for a message this node sent stops here and is not relayed.
            if (original.senderId == config.localNodeId) return true
        }
        val returnRoute = original?.let(MeshRouting::receiptReturnRoute)
        val returnTarget = returnRoute?.target ?: MessageTarget.Broadcast
        val returnPolicy = returnRoute?.policy ?: RoutePolicy.passive()
        // A name-based UUID from the deduplication key gives the same message id every time the
        // same receipt is relayed, so repeats collapse onto one stored bundle.
        val receiptMessage = MeshMessage(
            id = UUID.nameUUIDFromBytes(
                "AlvoRaReceipt/v1|${receipt.deduplicationKey}".toByteArray(StandardCharsets.UTF_8)
            ),
            incidentNamespace = sessionKey.incidentNamespace,
            senderId = config.localNodeId,
            senderName = config.displayName,
            target = returnTarget,
            routePolicy = returnPolicy,
            createdAtMillis = nowMillis.coerceAtLeast(1L),
            ttlSeconds = config.receiptTtlSeconds,
            priority = MessagePriority.HIGH,
            payload = MessagePayload.Receipt(receipt)
        )
        // The bundle is offered only after it is read back from persistence, so the stored copy is
        // the one offered.
        val result = storeLocalMessage(receiptMessage, nowMillis, offerImmediately = false)
        if (result !is MeshSubmitResult.Stored) return false
        persistence.bundle(receiptMessage.id)?.let { offerBundle(it) }
        return true
    }

    /**
     * This is deterministic, so every node derives the same id for a given namespace.
     */
    private fun serverTransferId(incidentNamespace: String): String =
        UUID.nameUUIDFromBytes(
            "AlvoRa-Incident-v2|$incidentNamespace".toByteArray(StandardCharsets.UTF_8)
        ).toString()

    private suspend fun processGatewayCommand(command: GatewayCommand): InboundOutcome {
        val target = command.targetWireNodeId?.let { id -> MessageTarget.Node(id) }
            ?: MessageTarget.Broadcast
        // For example, 1500 ms becomes 2 seconds, and a zero or negative lifetime becomes 1
        // second.
        val lifetimeMillis = command.expiresAtMillis - command.createdAtMillis
        // Command lifetime rounded up to whole seconds, kept between one second and one week.
        val ttlSeconds = ((lifetimeMillis / 1000L) + if (lifetimeMillis % 1000L != 0L) 1L else 0L)
            .coerceIn(1L, 604_800L)
            .toInt()
        // A malformed command, such as a commandId that is not a UUID, can never succeed, so it is
        // rejected permanently rather than retried.
        val message = try {
            MeshMessage.text(
                incidentNamespace = sessionKey.incidentNamespace,
                senderId = NodeId("command-server"),
                senderName = "AlvoRa Control Center",
                target = target,
                routePolicy = RoutePolicy.server(),
                text = command.text,
                priority = command.priority,
                nowMillis = command.createdAtMillis,
                ttlSeconds = ttlSeconds,
                correlationId = UUID.fromString(command.commandId)
            )
        } catch (t: Throwable) {
            rejectFrame("Invalid structured command: ${t.safeMessage()}")
            return InboundOutcome.PERMANENT_REJECT
        }
        val frame = runCatching { codec.encode(message, sessionKey) }.getOrElse { t ->
            rejectFrame("Unable to authenticate structured command: ${t.safeMessage()}")
            return InboundOutcome.PERMANENT_REJECT
        }
        // The command is fed in as a one-hop frame from the control center, with no link
        // acknowledgement.
        return processInboundBundle(
            senderNodeId = "@command-server",
            advertisedBundleId = command.commandId,
            observedHopCount = 1,
            rawFrame = frame,
            acknowledgeLink = false
        )
    }

    /**
     * The cursor advances only once every command in the batch is acknowledged and none failed.
     * Unknown or repeated ids are ignored. A single failure keeps the old cursor so the whole
     * batch is fetched again.
     */
    private fun handleGatewayCommandAckResult(commandId: String, result: Result<Unit>) {
        val batch = gatewayCommandAckBatch ?: return
        if (!batch.pendingCommandIds.remove(commandId)) return
        if (result.isFailure) batch.failed = true
        if (batch.pendingCommandIds.isNotEmpty()) return
        if (!batch.failed) {
            gatewayCommandCursor = batch.cursor
        } else {
            updateState(lastError = "Control-center command ACK failed; command will be retried")
        }
        gatewayCommandAckBatch = null
    }

    private suspend fun advanceBundleState(
        current: StoredBundle,
        proposed: BundleState,
        nowMillis: Long
    ) {
        // State only moves forward by rank. An equal or lower rank leaves the stored state
        // unchanged.
        if (proposed.progressRank() > current.state.progressRank()) {
            persistence.updateBundleState(current.id, proposed, nowMillis)
        }
    }

    private suspend fun refreshQueueCount(nowMillis: Long) {
        updateState(queuedBundles = persistence.queueCount(sessionKey.incidentNamespace, nowMillis))
    }

    /**
     * frameHash is the SHA-256 of the encrypted frame. Its lowercase hex is what receipts are
     * matched against.
     */
    private fun storedBundle(
        message: MeshMessage,
        encryptedFrame: ByteArray,
        hopCount: Int,
        localOrigin: Boolean,
        state: BundleState,
        nowMillis: Long
    ) = StoredBundle(
        id = message.id,
        incidentNamespace = message.incidentNamespace,
        senderId = message.senderId.value,
        senderName = message.senderName,
        targetType = message.target.type,
        targetValue = message.target.wireValue,
        mode = message.routePolicy.mode,
        maxHops = message.routePolicy.maxHops,
        createdAtMillis = message.createdAtMillis,
        expiresAtMillis = message.expiresAtMillis,
        priority = message.priority,
        payloadType = message.payload.type,
        encryptedFrame = encryptedFrame,
        frameHash = MessageDigest.getInstance("SHA-256").digest(encryptedFrame),
        hopCount = hopCount,
        localOrigin = localOrigin,
        state = state,
        updatedAtMillis = nowMillis
    )
}
