package org.alvora.app.core.mesh

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.BundleState

class MeshEngine(
    private val persistence: MeshPersistence,
    cryptography: MeshCryptography,
    private val sessionKey: SessionKeyMaterial,
    private val gateway: MeshGateway? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) : MeshEngineControl {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val eventChannel = Channel<EngineEvent>(Channel.BUFFERED)

    private val state: StateFlow<MeshEngineState> = MutableStateFlow(MeshEngineState())
    private val codec = MeshWireCodec(cryptography)

    private val gatewayPushInFlight = mutableSetOf<UUID>()
    private val gatewayLastAttemptMillis = LinkedHashMap<UUID, Long>()
    private var runtime: Runtime? = null
    private var gatewayEvidencePollInFlight = false

    private fun launchGatewayEvidencePoll() {
        val currentGateway = gateway ?: return
        val currentRuntime = runtime ?: return
        if (!gatewayAvailable() || !currentGateway.supportsTrustedEvidence() || gatewayEvidencePollInFlight) return
        // Set before launching, so calls made while a poll is pending return early instead of
        // starting a second poll.
        gatewayEvidencePollInFlight = true
        // Running under the runtime's gateway job lets cancelling that job stop the poll.
        scope.launch(currentRuntime.gatewayJob + CoroutineName("AlvoRaGatewayEvidencePoll")) {
            val result =
                try {
                    val receiptCursor =
                        persistence.runtimeCursor(sessionKey.incidentNamespace, GATEWAY_RECEIPT_CURSOR_NAME)
                    val tombstoneCursor =
                        persistence.runtimeCursor(sessionKey.incidentNamespace, GATEWAY_TOMBSTONE_CURSOR_NAME)
                    Result.success(currentGateway.pollEvidence(receiptCursor, tombstoneCursor))
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (throwable: Throwable) {
                    Result.failure(throwable)
                }
            // The result carries the generation of the runtime that launched the poll, not the
            // current one.
            eventChannel.send(EngineEvent.GatewayEvidencePollCompleted(currentRuntime.generation, result))
        }
    }

    private suspend fun handleGatewayPushResult(
        bundleId: UUID,
        result: GatewayPushResult,
    ) {
        // Cleared first, so a bundle is no longer in flight even when its record is missing or
        // cannot be decoded.
        gatewayPushInFlight.remove(bundleId)
        val record = persistence.bundle(bundleId)
        if (record == null) {
            gatewayLastAttemptMillis.remove(bundleId)
            return
        }
        val message =
            try {
                codec.decode(record.encryptedFrame, sessionKey)
            } catch (failure: Throwable) {
                rejectFrame("Stored gateway bundle cannot be decoded: ${failure.safeMessage()}")
                return
            }
        val now = clock()
        when (result) {
            is GatewayPushResult.Accepted -> {
                advanceBundleState(record, BundleState.GATEWAY_ACCEPTED, now)
                emitReceipt(message, AckStage.GATEWAY_STORED, now)
                if (result.delivered) {
                    // Re-read after the GATEWAY_ACCEPTED advance, so the delivered step starts
                    // from the stored state rather than the earlier record.
                    persistence.bundle(bundleId)?.let { accepted ->
                        advanceBundleState(accepted, BundleState.GATEWAY_DELIVERED, now)
                    }
                    emitReceipt(
                        message,
                        AckStage.SERVER_COMMITTED,
                        now,
                        NodeId("command-server"),
                        AckStage.SERVER_COMMITTED.progressRank(ChatMode.SERVER),
                    )
                    gatewayLastAttemptMillis.remove(bundleId)
                }
            }
            is GatewayPushResult.Retryable -> {
                // The bundle state and its last attempt time are left unchanged.
                updateState(lastError = "Gateway will retry: ${result.detail}")
            }
            is GatewayPushResult.Rejected -> {
                // Rejected bundles are marked FAILED directly, without the advanceBundleState path
                // used for accepted ones.
                persistence.updateBundleState(bundleId, BundleState.FAILED, now)
                gatewayLastAttemptMillis.remove(bundleId)
                updateState(lastError = "Gateway rejected $bundleId: ${result.detail}")
            }
        }
    }

    private fun rememberGatewayAttempt(
        bundleId: UUID,
        nowMillis: Long,
    ) {
        // Re-insert so the entry moves to the end, then evict the oldest entries beyond the limit.
        gatewayLastAttemptMillis.remove(bundleId)
        gatewayLastAttemptMillis[bundleId] = nowMillis
        // With a limit of 4,096, recording a 4,097th distinct bundle drops the one attempted least
        // recently.
        while (gatewayLastAttemptMillis.size > GATEWAY_RETRY_CACHE_LIMIT) {
            gatewayLastAttemptMillis.remove(gatewayLastAttemptMillis.keys.first())
        }
    }

    private companion object {
        const val GATEWAY_RETRY_CACHE_LIMIT = 4_096
        const val GATEWAY_RECEIPT_CURSOR_NAME = "server.receipts.v2"
        const val GATEWAY_TOMBSTONE_CURSOR_NAME = "server.tombstones.v2"
    }
}
