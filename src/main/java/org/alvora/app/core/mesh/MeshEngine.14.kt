package org.alvora.app.core.mesh

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.alvora.app.core.security.SessionKeyMaterial

class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val clock: () -> Long = System::currentTimeMillis
) : MeshEngineControl {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var runtime: Runtime? = null
    private var gatewayCommandAckBatch: GatewayCommandAckBatch? = null
    private var gatewayPollInFlight = false
    private var gatewayEvidencePollInFlight = false
    private var gatewayCursor: String? = null
    private var gatewayCommandCursor: String? = null

    private enum class InboundOutcome {
        COMMITTED,
        DUPLICATE,
        PERMANENT_REJECT,
        RETRYABLE_REJECT
    }

    private suspend fun handleGatewayPollResult(result: Result<GatewayPollResult>) {
        // The in-flight flag is cleared before any early return, so a failed or empty poll never
        // blocks the next one.
        gatewayPollInFlight = false
        result.exceptionOrNull()?.let { health ->
            updateState(
                message = "Gateway poll failed: ${safeMessage(health)}"
            )
            return
        }
        val page = result.getOrThrow()
        var retryableFailure = false
        // Frames are applied in sequence order, whatever order the page lists them in.
        page.frames.sortedBy { it.sequence }.forEach { frame ->
            val raw = frame.frameCopy()
            if (processInboundBundle(
                    "@command-server",
                    advertisedBundleId = null,
                    observedHopCount = 1,
                    rawFrame = raw,
                    acknowledgeLink = false
                ) == InboundOutcome.RETRYABLE_REJECT
            ) {
                // Later frames are still processed; only the cursor is held back, so the whole
                // page is fetched again.
                retryableFailure = true
            }
        }
        // The frame cursor only moves once every frame of the page was applied or finally rejected.
        if (!retryableFailure) {
            gatewayCursor = page.cursor
        }
        var commandRetryableFailure = false
        val appliedCommands = mutableListOf<Pair<GatewayCommand, GatewayCommandAckStatus>>()
        page.commands.sortedBy { it.sequence }.forEach { command ->
            when (processGatewayCommand(command)) {
                InboundOutcome.COMMITTED,
                InboundOutcome.DUPLICATE -> {
                    // A duplicate gets the same acknowledgement as a fresh commit, so a re-fetched
                    // page is acknowledged again instead of stalling.
                    appliedCommands += command to if (command.targetWireNodeId == config.localNodeId) {
                        GatewayCommandAckStatus.TARGET_STORED
                    } else {
                        GatewayCommandAckStatus.GATEWAY_RECEIVED
                    }
                }
                InboundOutcome.PERMANENT_REJECT ->
                    appliedCommands += command to GatewayCommandAckStatus.FAILED
                // A retryable command gets no acknowledgement and keeps the command cursor from
                // moving.
                InboundOutcome.RETRYABLE_REJECT -> commandRetryableFailure = true
            }
        }
        if (appliedCommands.isEmpty()) {
            if (!commandRetryableFailure) {
                gatewayCommandCursor = page.commandCursor
            }
            // With nothing to acknowledge, a retryable failure leaves the cursor where it was, so
            // the page is fetched again.
            return
        }
        // Without a runtime, neither acknowledgements nor the cursor move, so the page is fetched
        // again.
        val currentRuntime = runtime ?: return
        // The command cursor is not moved here; the batch carries the page cursor, the
        // acknowledged ids and the retry flag.
        gatewayCommandAckBatch = GatewayCommandAckBatch(
            page.commandCursor,
            appliedCommands.mapTo(LinkedHashSet()) { it.first.commandId },
            commandRetryableFailure
        )
        appliedCommands.forEach { (command, status) ->
            scope.launch(
                currentRuntime.gatewayJob + CoroutineName("AlvoRaGatewayCommandAck")
            ) {
                acknowledgeGatewayCommand(command, status, currentRuntime)
            }
        }
    }

    private suspend fun handleGatewayEvidencePollResult(result: Result<GatewayEvidencePollResult>) {
        gatewayEvidencePollInFlight = false
        result.exceptionOrNull()?.let { health ->
            updateState(message = "Signed server evidence poll failed: ${safeMessage(health)}")
            return
        }
        val page = result.getOrThrow()
        // One timestamp is used for the whole page.
        val now = clock()
        // all() stops at the first failed receipt, and an empty list counts as applied.
        val receiptsApplied = page.receipts.all { evidence ->
            applyTrustedGatewayEvidence(evidence.incidentId, evidence.receipt, now)
        }
        if (!receiptsApplied) {
            updateState(message = "Signed receipt page was not durably applied; it will retry")
            return
        }
        // The receipt cursor is committed before tombstones are touched, so a later tombstone
        // failure retries only tombstones.
        if (!persistence.advanceRuntimeCursor(
                sessionKey.incidentNamespace,
                "server.receipts.v2",
                page.receiptCursor,
                now
            )
        ) {
            updateState(message = "Signed receipt cursor could not be committed")
            return
        }
        val tombstonesApplied = page.tombstones.all { evidence ->
            applyTrustedGatewayEvidence(evidence.incidentId, evidence.receipt, now)
        }
        if (!tombstonesApplied) {
            updateState(message = "Signed tombstone page was not durably applied; it will retry")
            return
        }
        if (!persistence.advanceRuntimeCursor(
                sessionKey.incidentNamespace,
                "server.tombstones.v2",
                page.tombstoneCursor,
                now
            )
        ) {
            updateState(message = "Signed tombstone cursor could not be committed")
            return
        }
    }

}
