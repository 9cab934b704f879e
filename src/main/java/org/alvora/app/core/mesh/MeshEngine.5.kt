package org.alvora.app.core.mesh

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.protocol.MeshWireCodec
import org.alvora.app.core.protocol.ReplayProtector
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.PutBundleResult
import org.alvora.app.core.transport.MeshTransportEvent

class MeshEngine(
    private val persistence: MeshPersistence,
    private val linkController: NearbyLinkController,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val ticker: MeshEngineTicker = DefaultMeshEngineTicker(),
    internal val clock: () -> Long = System::currentTimeMillis,
) : MeshEngineControl {

    private val mutableState = MutableStateFlow(MeshEngineState())

    /**
     * The codec and replay protector share the engine clock, so an injected clock drives them too.
     */
    private val codec = MeshWireCodec(nowMillis = clock)
    private val replayProtector = ReplayProtector(nowMillis = clock)

    private val shutdownComplete = CompletableDeferred<Unit>()

    private var runtime: Runtime? = null

    private var gatewayPollInFlight = false
    private var gatewayEvidencePollInFlight = false
    private var gatewayCommandAckBatch: GatewayCommandAckBatch? = null

    private val gatewayPushInFlight = mutableSetOf<UUID>()
    private val gatewayLastAttemptMillis = linkedMapOf<UUID, Long>()

    /**
     * Waiters on reply and shutdownComplete are always released, even when stopRuntime or closing
     * the session key throws.
     */
    private suspend fun handleShutdown(reply: CompletableDeferred<Unit>) {
        // The first cleanup failure is reported as the last error of the final state.
        var cleanupFailure: Throwable? = null

        try {
            stopRuntime()
        } catch (failure: Throwable) {
            cleanupFailure = failure
        }

        try {
            sessionKey.close()
        } catch (failure: Throwable) {
            if (cleanupFailure == null) {
                cleanupFailure = failure
            }
        } finally {
            // Jobs are cancelled here too, so they stop even when stopRuntime threw before
            // clearing the runtime.
            runtime?.tickerJob?.cancel()
            runtime?.eventJob?.cancel()
            runtime?.snapshotJob?.cancel()
            runtime = null

            gatewayPushInFlight.clear()
            gatewayLastAttemptMillis.clear()
            gatewayPollInFlight = false
            gatewayEvidencePollInFlight = false
            gatewayCommandAckBatch = null
            replayProtector.clear()
            cancelPeerRecoveryTimers()

            // A failing state update must not skip the completions below, or shutdown callers
            // would wait forever.
            runCatching {
                updateState(
                    phase = MeshEnginePhase.SHUTDOWN,
                    transportRunning = false,
                    visiblePeers = emptySet(),
                    connectedPeers = emptySet(),
                    lastError = cleanupFailure?.safeMessage() ?: mutableState.value.lastError,
                )
            }

            reply.complete(Unit)
            shutdownComplete.complete(Unit)
        }
    }

    private suspend fun handleSubmit(message: MeshMessage): MeshSubmitResult {
        // All checks run before encoding, so a rejected message is never encrypted or persisted.
        if (message.incidentNamespace != sessionKey.incidentNamespace) {
            return MeshSubmitResult.Rejected("Message belongs to another incident")
        }

        if (message.senderId != config.localNodeId) {
            return MeshSubmitResult.Rejected("Message sender is not the local node")
        }

        // One clock reading is used for the expiry check, the stored bundle and persistence, so
        // they agree.
        val nowMillis = clock()

        if (message.isExpired(nowMillis)) {
            return MeshSubmitResult.Rejected("Message has expired")
        }

        // Only node targets can name the local node; other targets pass this check.
        if ((message.target as? MessageTarget.Node)?.nodeId == config.localNodeId) {
            return MeshSubmitResult.Rejected("A node message cannot target itself")
        }

        return storeLocalMessage(message, nowMillis, offerImmediately = true)
    }

    private suspend fun storeLocalMessage(
        message: MeshMessage,
        nowMillis: Long,
        offerImmediately: Boolean,
    ): MeshSubmitResult {
        // An encoding failure becomes a rejection rather than an exception to the caller.
        val encodedFrame = try {
            codec.encode(message, sessionKey)
        } catch (failure: Throwable) {
            return MeshSubmitResult.Rejected(failure.safeMessage())
        }

        val stored = storedBundle(
            message = message,
            encryptedFrame = encodedFrame,
            hopCount = 0,
            localOrigin = true,
            state = BundleState.QUEUED,
            nowMillis = nowMillis,
        )

        val persistResult = persistence.putBundle(bundle = stored, nowMillis = nowMillis)

        when (persistResult) {
            // Only a new insert changes the queue size.
            PutBundleResult.INSERTED ->
                refreshQueueCount(nowMillis)

            // A duplicate counts as stored, but it is neither offered nor pushed again, so
            // resubmitting does not resend.
            PutBundleResult.DUPLICATE ->
                return MeshSubmitResult.Stored(
                    messageId = message.id,
                    duplicate = true,
                )

            PutBundleResult.REJECTED_QUOTA ->
                return MeshSubmitResult.Rejected("Durable mesh queue is full")

            PutBundleResult.CONFLICT ->
                return MeshSubmitResult.Rejected(
                    "Another authenticated frame already uses this message ID",
                )
        }

        if (offerImmediately) {
            offerBundle(stored)
        }

        // Server-mode messages go to the gateway as well as being offered on the mesh.
        if (message.routePolicy.mode == ChatMode.SERVER) {
            launchGatewayPush(stored)
        }

        return MeshSubmitResult.Stored(
            messageId = message.id,
            duplicate = false,
        )
    }

    private suspend fun handleTransportEvent(event: MeshTransportEvent) {
        when (event) {
            is MeshTransportEvent.PeerDiscovered -> observeDiscoveredPeer(event)

            is MeshTransportEvent.PeerLost -> Unit

            is MeshTransportEvent.LinkOpened ->
                handleLinkOpened(event.peerId, event.linkId)

            is MeshTransportEvent.LinkClosed ->
                handleLinkClosed(event.peerId, event.linkId)

            is MeshTransportEvent.FrameReceived ->
                handleLinkFrame(event.peerId, event.frame)

            is MeshTransportEvent.SendStatusChanged -> Unit

            is MeshTransportEvent.Error -> {
                // Transport errors are only recorded; the engine keeps running.
                updateState(
                    lastError = "${event.code}: ${event.detail}",
                )
            }

            is MeshTransportEvent.SystemConsentMayBeRequired -> Unit
        }
    }
}
