package org.alvora.app.core.mesh

import java.util.concurrent.CancellationException

/**
 * Sends the acknowledgement to the gateway and posts the result as an event tagged with this
 * runtime's generation.
 */
internal suspend fun MeshEngine.acknowledgeGatewayCommand(
  command: GatewayCommand,
  status: GatewayCommandAckStatus,
  active: MeshEngine.Runtime,
) {
  // Cancellation propagates; any other failure is reported as a failed result.
  val result =
    try {
      // A null gateway still posts an event, carrying a failure result.
      gateway?.acknowledgeCommand(
        command = command,
        status = status,
        detail =
          if (status == GatewayCommandAckStatus.FAILED) {
            "Command was rejected by authenticated mesh routing"
          } else {
            // Only FAILED sends a detail text and retryable=false; other statuses send null for
            // both.
            null
          },
        retryable = if (status == GatewayCommandAckStatus.FAILED) false else null,
      )
        ?: Result.failure(IllegalStateException("Gateway unavailable"))
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (failure: Throwable) {
      Result.failure(failure)
    }
  eventChannel.send(
    MeshEngine.EngineEvent.GatewayCommandAckCompleted(
      generation = active.generation,
      commandId = command.commandId,
      result = result,
    ),
  )
}
