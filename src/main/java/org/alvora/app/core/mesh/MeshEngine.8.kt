package org.alvora.app.core.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.protocol.ReplayProtector
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.PutBundleResult
import org.alvora.app.core.store.StoredBundle

internal class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val clock: () -> Long = System::currentTimeMillis,
) : MeshEngineControl {

    private val mutableState = MutableStateFlow(MeshEngineState(phase = MeshEnginePhase.Stopped))
    override val state: StateFlow<MeshEngineState> = mutableState

    private val codec = MeshWireCodec(config.maxMessageBytes)

    private val replayProtector = ReplayProtector(
        schemaVersion = config.schemaVersion,
        localNodeId = config.localNodeId,
        replayWindowMillis = config.replayWindowMillis,
        maxEntries = config.maxReplayEntries,
        maxEntriesPerSender = config.maxReplayEntriesPerSender,
        bootstrapWindowMillis = config.replayBootstrapWindowMillis,
        maxFutureClockSkewMillis = config.maxFutureClockSkewMillis,
    )

    private enum class InboundOutcome { COMMITTED, DUPLICATE, PERMANENT_REJECT, RETRYABLE_REJECT }

    private suspend fun processInboundBundle(
        peerId: String,
        advertisedBundleId: String?,
        observedHopCount: Int,
        rawFrame: ByteArray,
        acknowledgeLink: Boolean,
    ): InboundOutcome {
        val message = runCatching { codec.decode(rawFrame, sessionKey) }.getOrElse { error ->
            rejectFrame(error.safeMessage())
            return InboundOutcome.PERMANENT_REJECT
        }
        if (advertisedBundleId != null && advertisedBundleId != message.id.toString()) {
            rejectFrame("Link bundle ID does not match its authenticated message ID")
            return InboundOutcome.PERMANENT_REJECT
        }

        val now = clock()
        val routing = MeshRouting.inspectInbound(
            message = message,
            observedHopCount = observedHopCount,
            localNodeId = config.localNodeId,
            gatewayAvailable = gatewayAvailable(),
            nowMillis = now,
            maxFutureClockSkewMillis = config.maxFutureClockSkewMillis,
        )
        if (routing is InboundRoutingDecision.Reject) {
            rejectFrame(routing.reason)
            return InboundOutcome.PERMANENT_REJECT
        }
        val disposition = (routing as InboundRoutingDecision.Accept).disposition

        val ownership = when (disposition) {
            InboundDisposition.LOCAL_DESTINATION -> BundleState.DESTINATION_STORED
            InboundDisposition.BROADCAST,
            InboundDisposition.RELAY,
            InboundDisposition.GATEWAY,
            -> BundleState.RELAY_STORED
        }
        val candidate = storedBundle(
            message = message,
            encryptedFrame = rawFrame,
            hopCount = observedHopCount,
            localOrigin = false,
            state = ownership,
            nowMillis = now,
        )
        val persist = persistence.putBundle(candidate, now)
        if ((persist == PutBundleResult.INSERTED || persist == PutBundleResult.DUPLICATE) &&
            acknowledgeLink
        ) {
            sendStoreAck(peerId, message.id)
        }
        val stored = when (persist) {
            PutBundleResult.INSERTED -> candidate
            PutBundleResult.DUPLICATE ->
                persistence.bundle(message.id) ?: return InboundOutcome.DUPLICATE
            PutBundleResult.CONFLICT -> {
                rejectFrame("Conflicting ciphertext reused an existing message ID")
                return InboundOutcome.PERMANENT_REJECT
            }
            PutBundleResult.REJECTED_QUOTA -> {
                rejectFrame("Durable mesh queue rejected the bundle", retryable = true)
                return InboundOutcome.RETRYABLE_REJECT
            }
        }

        replayProtector.inspect(message, observedHopCount, config.localNodeId, now)
        if (persist == PutBundleResult.INSERTED) {
            updateState(receivedBundles = mutableState.value.receivedBundles + 1)
        }
        handleCommittedInbound(peerId, stored, message, disposition, now)
        refreshQueueCount(now)
        return if (persist == PutBundleResult.INSERTED) {
            InboundOutcome.COMMITTED
        } else {
            InboundOutcome.DUPLICATE
        }
    }

    private suspend fun handleCommittedInbound(
        peerId: String,
        stored: StoredBundle,
        message: MeshMessage,
        disposition: InboundDisposition,
        nowMillis: Long,
    ) {
        // Apply payload-specific state before receipts and fan-out.
        when (val payload = message.payload) {
            is MessagePayload.Receipt ->
                applyReceipt(payload.value, message.senderId, nowMillis)
            is MessagePayload.NodeAnnouncement ->
                observeAnnouncement(peerId, stored.hopCount, payload)
            is MessagePayload.Text -> Unit
        }

        if (message.allowsReceiptGeneration && message.target is MessageTarget.Node) {
            when (disposition) {
                InboundDisposition.LOCAL_DESTINATION ->
                    emitReceipt(message, AckStage.DESTINATION_STORED, nowMillis)
                InboundDisposition.RELAY ->
                    emitReceipt(message, AckStage.RELAY_STORED, nowMillis)
                else -> Unit
            }
        }
        if (message.allowsReceiptGeneration && message.target is MessageTarget.Server) {
            val stage = if (disposition == InboundDisposition.GATEWAY) {
                AckStage.GATEWAY_STORED
            } else {
                AckStage.RELAY_STORED
            }
            emitReceipt(message, stage, nowMillis)
        }

        when (disposition) {
            InboundDisposition.LOCAL_DESTINATION -> Unit
            InboundDisposition.BROADCAST,
            InboundDisposition.RELAY,
            -> offerBundle(stored, excludePeerId = peerId)
            InboundDisposition.GATEWAY -> launchGatewayPush(stored)
        }
    }

}
