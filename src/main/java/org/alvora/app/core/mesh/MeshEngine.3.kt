package org.alvora.app.core.mesh

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

class MeshEngine : MeshEngineControl {
    /**
     * Unlimited capacity means sending an event never suspends and no event is dropped for lack of
     * space. The buffer is unbounded, so only the loop's pace limits it.
     */
    private val eventChannel = Channel<EngineEvent>(Channel.UNLIMITED)
    private val shutdownComplete = CompletableDeferred<Unit>()

    @Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod")
    private suspend fun eventLoop() {
        try {
            for (event in eventChannel) {
                // Set by Shutdown; the loop ends once that event has been handled, even if handling failed.
                var shutdownRequested = false
                try {
                    when (event) {
                        is EngineEvent.Start -> event.reply.complete(handleStart())
                        is EngineEvent.Stop -> {
                            stopRuntime()
                            event.reply.complete(Unit)
                        }
                        is EngineEvent.Submit -> event.reply.complete(handleSubmit(event.message))
                        is EngineEvent.MarkLocalStage ->
                            event.reply.complete(handleMarkLocalStage(event.messageId, event.stage))
                        is EngineEvent.Sync -> {
                            syncEveryContact()
                            event.reply.complete(Unit)
                        }
                        is EngineEvent.GatewayAvailabilityChanged -> {
                            handleGatewayAvailabilityChanged()
                            event.reply.complete(Unit)
                        }
                        is EngineEvent.Transport ->
                            if (isCurrent(event.generation)) handleTransportEvent(event.event)
                        is EngineEvent.TransportSnapshotChanged ->
                            if (isCurrent(event.generation)) handleTransportSnapshotChanged(event.snapshot)
                        is EngineEvent.PeerRecoveryElapsed ->
                            if (isCurrent(event.generation)) handlePeerRecoveryElapsed(event.peerId, event.token)
                        is EngineEvent.Tick -> if (isCurrent(event.generation)) handleTick(event.nowMillis)
                        is EngineEvent.GatewayPushCompleted ->
                            if (isCurrent(event.generation)) handleGatewayPushResult(event.bundleId, event.result)
                        is EngineEvent.GatewayPollCompleted ->
                            if (isCurrent(event.generation)) handleGatewayPollResult(event.result)
                        is EngineEvent.GatewayEvidencePollCompleted ->
                            if (isCurrent(event.generation)) handleGatewayEvidencePollResult(event.result)
                        is EngineEvent.GatewayCommandAckCompleted ->
                            if (isCurrent(event.generation)) {
                                handleGatewayCommandAckResult(
                                    commandId = event.commandId,
                                    result = event.result,
                                )
                            }
                        is EngineEvent.Shutdown -> {
                            // Set before handleShutdown runs so the loop still ends if
                            // handleShutdown throws.
                            shutdownRequested = true
                            handleShutdown(event.reply)
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Throwable) {
                    // A failing event is reported and handed to completeFailedCommand with its
                    // error, and the loop goes on to the next event.
                    reportFailure(failure)
                    completeFailedCommand(event, failure)
                }
                if (shutdownRequested) break
            }
        } catch (cause: Throwable) {
            eventChannel.close()
            shutdownComplete.complete(Unit)
            throw cause
        }
        eventChannel.close()
        shutdownComplete.complete(Unit)
    }
}
