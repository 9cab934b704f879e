package org.alvora.app.core.mesh

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.transport.MeshTransportSnapshot

internal class MeshEngine(
    private val clock: () -> Long = System::currentTimeMillis,
) : MeshEngineControl {
    private var generation = 0L

    private var runtime: Runtime? = null

    private val mutableState = MutableStateFlow(
        MeshEngineState(
            updatedAtMillis = clock(),
            phase = MeshEnginePhase.Stopped,
        ),
    )

    private val shutdownComplete = CompletableDeferred<Unit>()

    /**
     * Stages past gateway delivery become READ only when isTerminalEvidence() holds; otherwise
     * they stay at GATEWAY_DELIVERED.
     */
    private fun DeliveryReceipt.toBundleState(): BundleState = when (stage) {
        AckStage.RELAY_STORED -> BundleState.RELAY_STORED
        AckStage.DESTINATION_STORED -> BundleState.DESTINATION_STORED
        AckStage.DELIVERED -> BundleState.DELIVERED
        AckStage.READ -> BundleState.READ
        AckStage.GATEWAY_ACCEPTED, AckStage.GATEWAY_STORED -> BundleState.GATEWAY_ACCEPTED
        AckStage.GATEWAY_DELIVERED,
        AckStage.SERVER_COMMITTED,
        AckStage.OPERATOR_OPENED,
        AckStage.OPERATOR_ACKNOWLEDGED,
        AckStage.ACTION_ASSIGNED,
        AckStage.RESOLVED,
        ->
            if (isTerminalEvidence()) {
                BundleState.READ
            } else {
                BundleState.GATEWAY_DELIVERED
            }

        AckStage.SERVER_READ -> BundleState.READ
    }

    /**
     * Higher rank means further progress, so RELAY_STORED (5) can move to DELIVERED (20) but not
     * back. EXPIRED and FAILED outrank every progress state, and paired states share a rank.
     */
    private fun BundleState.progressRank(): Int = when (this) {
        BundleState.QUEUED -> 0
        BundleState.RELAY_STORED -> 5
        BundleState.DESTINATION_STORED, BundleState.GATEWAY_ACCEPTED -> 10
        BundleState.DELIVERED, BundleState.GATEWAY_DELIVERED -> 20
        BundleState.READ -> 30
        BundleState.EXPIRED, BundleState.FAILED -> Int.MAX_VALUE
    }

    /**
     * Other fields are kept. Retryable failures get a prefix on lastError.
     */
    private fun rejectFrame(detail: String, retryable: Boolean = false) {
        val current = mutableState.value
        mutableState.value = current.copy(
            rejectedFrames = current.rejectedFrames + 1,
            lastError = if (retryable) "Retryable receive failure: $detail" else detail,
            updatedAtMillis = clock(),
        )
    }

    /**
     * Phase is kept unless one is passed.
     */
    private fun reportFailure(failure: Throwable, phase: MeshEnginePhase = mutableState.value.phase) {
        updateState(phase = phase, lastError = safeMessage(failure))
    }

    private fun updateState(
        phase: MeshEnginePhase = mutableState.value.phase,
        running: Boolean = mutableState.value.running,
        linkedPeerIds: Set<String> = mutableState.value.linkedPeerIds,
        recoveringPeerIds: Set<String> = mutableState.value.recoveringPeerIds,
        transport: MeshTransportSnapshot = mutableState.value.transport,
        durableQueueCount: Int = mutableState.value.durableQueueCount,
        receivedBundles: Long = mutableState.value.receivedBundles,
        sentBundles: Long = mutableState.value.sentBundles,
        rejectedFrames: Long = mutableState.value.rejectedFrames,
        lastError: String? = mutableState.value.lastError,
    ) {
        // Each omitted argument keeps its current value, and the timestamp is always refreshed.
        mutableState.value = MeshEngineState(
            phase = phase,
            running = running,
            linkedPeerIds = linkedPeerIds,
            recoveringPeerIds = recoveringPeerIds,
            transport = transport,
            durableQueueCount = durableQueueCount,
            receivedBundles = receivedBundles,
            sentBundles = sentBundles,
            rejectedFrames = rejectedFrames,
            lastError = lastError,
            updatedAtMillis = clock(),
        )
    }

    /**
     * False when no runtime exists or the event came from an earlier runtime's generation.
     */
    private fun isCurrent(eventGeneration: Long): Boolean = runtime?.generation == eventGeneration

    /**
     * Every command that carries a reply gets completed here so its caller never waits forever.
     * Start and Submit get a rejection and MarkLocalStage gets false. Poll and push completions
     * have no reply and are ignored.
     */
    private fun completeFailedCommand(event: EngineEvent, failure: Throwable) {
        when (event) {
            is EngineEvent.Start -> event.reply.complete(
                MeshEngineStartResult.Rejected("ENGINE_FAILURE", safeMessage(failure)),
            )

            is EngineEvent.Stop -> event.reply.complete(Unit)
            is EngineEvent.Submit -> event.reply.complete(MeshSubmitResult.Rejected(safeMessage(failure)))
            is EngineEvent.MarkLocalStage -> event.reply.complete(false)
            is EngineEvent.Sync -> event.reply.complete(Unit)
            is EngineEvent.GatewayAvailabilityChanged -> event.reply.complete(Unit)
            is EngineEvent.Shutdown -> {
                event.reply.complete(Unit)
                // Anything awaiting shutdownComplete is released even when Shutdown itself failed.
                shutdownComplete.complete(Unit)
            }
            else -> Unit
        }
    }

    // True when nothing ran yet, the clock went backwards, or the interval has passed.
    private fun elapsed(now: Long, last: Long, interval: Long): Boolean =
        last == 0L || now < last || now - last >= interval

    /**
     * Never negative: 10 minus 4 gives 6, while 3 minus 5 gives 0.
     */
    private fun subtractFloorZero(value: Long, amount: Long): Long = if (value <= amount) 0L else value - amount

    // Accepts only UUIDs whose text matches the canonical form, ignoring case.
    private fun parseCanonicalUuid(encoded: String): UUID? = try {
        // UUID.fromString also accepts shortened groups such as "1-1-1-1-1". The round-trip
        // comparison rejects those.
        UUID.fromString(encoded).takeIf { it.toString().equals(encoded, ignoreCase = true) }
    } catch (e: IllegalArgumentException) {
        null
    }

    private companion object {
        private val FINAL_GATEWAY_STATES = setOf(
            BundleState.GATEWAY_ACCEPTED,
            BundleState.GATEWAY_DELIVERED,
            BundleState.READ,
            BundleState.EXPIRED,
            BundleState.FAILED,
        )
    }

    /**
     * Completion events carry the generation they were started under so isCurrent can drop results
     * from an earlier runtime.
     */
    private sealed interface EngineEvent {
        data class MarkLocalStage(
            val messageId: UUID,
            val stage: AckStage,
            val reply: CompletableDeferred<Boolean>,
        ) : EngineEvent

        data class GatewayPollCompleted(
            val generation: Long,
            val result: Result<MeshGatewayClient.SyncResult>,
        ) : EngineEvent

        data class GatewayEvidencePollCompleted(
            val generation: Long,
            val result: Result<MeshGatewayClient.EvidenceResult>,
        ) : EngineEvent

        data class GatewayPushCompleted(
            val generation: Long,
            val bundleId: UUID,
            val result: GatewayPushResult,
        ) : EngineEvent

        data class GatewayCommandAckCompleted(
            val generation: Long,
            val commandId: String,
            val result: Result<Unit>,
        ) : EngineEvent

        data class GatewayAvailabilityChanged(
            val reply: CompletableDeferred<Unit>,
        ) : EngineEvent
    }
}
