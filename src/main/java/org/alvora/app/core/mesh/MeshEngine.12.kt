package org.alvora.app.core.mesh

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MessagePayload
import org.alvora.app.core.model.TargetType
import org.alvora.app.core.protocol.LinkEnvelope
import org.alvora.app.core.protocol.LinkEnvelopeCodec
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.StoredBundle
import org.alvora.app.core.transport.TransportEnqueueResult

class MeshEngine(
    private val persistence: MeshPersistence,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig = MeshEngineConfig(),
    private val gateway: MeshGateway? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    parentScope: CoroutineScope,
) : MeshEngineControl {
    // The SupervisorJob is a child of the parent's Job, so cancelling the parent stops the engine.
    // One failed child coroutine does not cancel its siblings.
    private val scope = CoroutineScope(
        parentScope.coroutineContext +
            SupervisorJob(parentScope.coroutineContext[Job]) +
            CoroutineName("AlvoRaEngine"),
    )
    private val eventChannel = Channel<EngineEvent>(Channel.BUFFERED)
    private val mutableState = MutableStateFlow(MeshEngineState())
    private val codec = MeshWireCodec()

    private val gatewayPushInFlight = hashSetOf<UUID>()
    private val gatewayLastAttemptMillis = linkedMapOf<UUID, Long>()

    private var runtime: Runtime? = null
    private var gatewayCursor: String? = null
    private var gatewayCommandCursor: String? = null
    private var gatewayPollInFlight = false
    private var gatewayCommandAckBatch: GatewayCommandAckBatch? = null
    private var lastAnnouncementMillis = 0L
    private var lastGatewayPollMillis = 0L
    private var lastMaintenanceMillis = 0L
    private var lastSyncMillis = 0L

    private suspend fun sendEnvelope(peerId: String, envelope: LinkEnvelope, countBundle: Boolean): TransportEnqueueResult? {
        // Returns null when no runtime is active; nothing is sent.
        val active = runtime?.transport ?: return null
        val result = active.send(peerId, LinkEnvelopeCodec.encode(envelope))
        when (result) {
            is TransportEnqueueResult.Queued -> {
                // Only queued sends count, and only when the caller asks for it.
                if (countBundle) updateState(sentBundles = mutableState.value.sentBundles + 1)
            }
            is TransportEnqueueResult.Rejected -> {
                // A rejection is recorded as lastError and the result is still returned to the
                // caller.
                updateState(lastError = "Send to $peerId rejected: ${result.reason}")
            }
        }
        return result
    }

    private suspend fun handleTick(nowMillis: Long) {
        if (elapsed(nowMillis, lastSyncMillis, config.syncIntervalMillis)) syncEveryContact()
        if (elapsed(nowMillis, lastAnnouncementMillis, config.announcementIntervalMillis)) {
            createNodeAnnouncement(nowMillis)
        }
        if (elapsed(nowMillis, lastMaintenanceMillis, config.maintenanceIntervalMillis)) {
            persistence.maintenance(nowMillis)
            lastMaintenanceMillis = nowMillis
            refreshQueueCount(nowMillis)
        }
        if (gatewayAvailable() && elapsed(nowMillis, lastGatewayPollMillis, config.gatewayPollIntervalMillis)) {
            scheduleGatewayWork(nowMillis)
        }
    }

    private suspend fun scheduleGatewayWork(nowMillis: Long) {
        if (!gatewayAvailable() || runtime == null) return
        persistence.gatewayOutboundBundles(
            incidentNamespace = sessionKey.incidentNamespace,
            nowMillis = nowMillis,
            limit = config.maxBundlesPerContact,
        )
            .asSequence()
            .filter { it.expiresAtMillis >= nowMillis }
            .filter { it.state !in FINAL_GATEWAY_STATES }
            .filter(::isGatewayOutbound)
            .forEach { launchGatewayPush(it) }
        launchGatewayPoll()
        launchGatewayEvidencePoll()
        // This marks when polling was scheduled, not when it finished.
        lastGatewayPollMillis = nowMillis
    }

    private fun launchGatewayPush(bundle: StoredBundle) {
        val callback = gateway ?: return
        val active = runtime ?: return
        if (!gatewayAvailable() || !isGatewayOutbound(bundle) || bundle.state in FINAL_GATEWAY_STATES) return
        val now = clock()
        val lastAttemptAt = gatewayLastAttemptMillis[bundle.id]
        // Skip bundles that were already tried within the last 15 seconds.
        if (lastAttemptAt != null && !elapsed(now, lastAttemptAt, 15_000L)) return
        // `add` returns false when a push for this id is already running, so each bundle has at
        // most one push in flight.
        if (!gatewayPushInFlight.add(bundle.id)) return
        // The attempt time is recorded before the push starts. A push that fails or hangs still
        // counts toward the retry throttle.
        rememberGatewayAttempt(bundle.id, now)
        // Pushes run under the runtime's gatewayJob, so tearing down the runtime cancels them. The
        // generation sent with the result identifies which runtime started the push.
        scope.launch(active.gatewayJob + CoroutineName("AlvoRaGatewayPush")) {
            val result = try {
                val original = codec.decode(
                    incomingFrame = bundle.encryptedFrame,
                    sessionKey = sessionKey,
                )
                callback.push(
                    GatewayOutboundFrame(
                        messageId = bundle.id,
                        senderId = original.senderId,
                        senderName = original.senderName,
                        text = (original.payload as? MessagePayload.Text)?.value,
                        priority = original.priority,
                        createdAtMillis = original.createdAtMillis,
                        incidentNamespace = bundle.incidentNamespace,
                        wireFrameBase64 = bundle.encryptedFrame,
                    ),
                )
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that a cancelled job is not reported as a Retryable
                // failure.
                throw cancellation
            } catch (error: Throwable) {
                // Any other failure, including a decode error, becomes a Retryable result rather
                // than failing the coroutine.
                GatewayPushResult.Retryable(error.safeMessage())
            }
            eventChannel.send(
                EngineEvent.GatewayPushCompleted(active.generation, bundle.id, result),
            )
        }
    }

    private fun isGatewayOutbound(bundle: StoredBundle): Boolean =
        bundle.mode == ChatMode.SERVER && bundle.targetType == TargetType.SERVER

    private fun launchGatewayPoll() {
        val callback = gateway ?: return
        val active = runtime ?: return
        // Only one poll runs at a time, and none starts while a command ack batch is still
        // pending.
        if (!gatewayAvailable() || gatewayPollInFlight || gatewayCommandAckBatch != null) return
        gatewayPollInFlight = true
        // The cursors are read here, before launch, so the poll uses the values current at
        // scheduling time.
        val cursor = gatewayCursor
        val commandCursor = gatewayCommandCursor
        scope.launch(active.gatewayJob + CoroutineName("AlvoRaGatewayPoll")) {
            // A thrown poll error is turned into a result carrying its message. The completion
            // event is sent on both success and failure.
            val result = runCatching {
                callback.poll(
                    GatewayPollRequest(
                        cursor = cursor,
                        commandCursor = commandCursor,
                    ),
                )
            }.getOrElse { error ->
                GatewayPollResult(error = error.safeMessage())
            }
            eventChannel.send(
                EngineEvent.GatewayPollCompleted(active.generation, result),
            )
        }
    }

    companion object {
        // Bundles in these states need no further gateway push.
        private val FINAL_GATEWAY_STATES = setOf(
            BundleState.GATEWAY_ACCEPTED,
            BundleState.GATEWAY_DELIVERED,
            BundleState.READ,
            BundleState.EXPIRED,
            BundleState.FAILED,
        )
    }
}
