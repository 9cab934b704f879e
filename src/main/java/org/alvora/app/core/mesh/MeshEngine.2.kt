package org.alvora.app.core.mesh

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.security.SessionKeyMaterial

internal class MeshEngine private constructor(
    private val sessionKey: SessionKeyMaterial,
) : MeshEngineControl {
    private val scope = CoroutineScope(SupervisorJob())
    private val eventChannel = Channel<EngineEvent>(Channel.BUFFERED)
    private val shutdownRequested = AtomicBoolean(false)
    private val shutdownComplete = CompletableDeferred<Unit>()
    private val eventLoopJob: Job =
        scope.launch {
            // Events run one at a time, in the order they were sent.
            for (event in eventChannel) {
                if (event is EngineEvent.Shutdown) {
                    // Events queued behind Shutdown are never handled.
                    event.reply.complete(true)
                    break
                }
                try {
                    handleEvent(event)
                    event.reply.complete(true)
                } catch (cause: CancellationException) {
                    event.reply.completeExceptionally(cause)
                    // Rethrow so cancellation still stops the loop instead of being treated as one
                    // failed event.
                    throw cause
                } catch (cause: Throwable) {
                    // Keep the event loop alive so later events still run.
                    event.reply.completeExceptionally(cause)
                }
            }
            // Cancel the channel so later sends fail instead of waiting on a
            // consumer that is gone.
            eventChannel.cancel()
            cancelPendingReplies()
            shutdownComplete.complete(Unit)
        }

    /**
     * Mark a stage as observed locally for one of this device's outbound
     * messages.
     */
    private suspend fun markLocalStage(
        messageId: UUID,
        stage: AckStage,
    ): Boolean {
        // Early exit after shutdown; sendEvent checks again in case shutdown starts between here
        // and the send.
        if (shutdownRequested.get()) return false
        val reply = CompletableDeferred<Boolean>()
        val event =
            EngineEvent.MarkLocalStage(
                messageId = messageId,
                stage = stage,
                reply = reply,
            )
        if (!sendEvent(event)) return false
        // If handleEvent throws, the same exception is rethrown here to the caller.
        return reply.await()
    }

    override suspend fun requestContactSync() {
        if (shutdownRequested.get()) return
        val reply = CompletableDeferred<Boolean>()
        val event = EngineEvent.Sync(reply = reply)
        if (sendEvent(event)) {
            reply.await()
        }
    }

    override suspend fun gatewayAvailabilityChanged() {
        if (shutdownRequested.get()) return
        val reply = CompletableDeferred<Boolean>()
        val event = EngineEvent.GatewayAvailabilityChanged(reply = reply)
        if (sendEvent(event)) {
            reply.await()
        }
    }

    override suspend fun shutdown() {
        try {
            // Only the first caller posts Shutdown; later or concurrent callers skip to waiting on
            // shutdownComplete.
            if (shutdownRequested.compareAndSet(false, true)) {
                val reply = CompletableDeferred<Boolean>()
                val event = EngineEvent.Shutdown(reply = reply)
                // Allow through: shutdownRequested has just been set above
                if (sendEvent(event, allowDuringShutdown = true)) {
                    reply.await()
                } else {
                    // Channel is closed, so the event loop is no longer running
                    shutdownComplete.complete(Unit)
                }
            }
            shutdownComplete.await()
            eventLoopJob.join()
        } finally {
            // Always release the session key material, even if shutdown failed.
            runCatching { sessionKey.close() }
            // Completing an already completed deferred is a no-op, so this only matters if an
            // await above threw, so other waiting shutdown callers don't hang.
            shutdownComplete.complete(Unit)
            scope.cancel()
        }
    }

    private suspend fun sendEvent(
        event: EngineEvent,
        allowDuringShutdown: Boolean = false,
    ): Boolean {
        if (!allowDuringShutdown && shutdownRequested.get()) return false
        return try {
            eventChannel.send(event)
            true
        } catch (_: IllegalStateException) {
            false
        }
    }
}
