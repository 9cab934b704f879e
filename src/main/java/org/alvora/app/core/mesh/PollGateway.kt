/*
 * Polls the gateway with both cursors, wraps the outcome in a Result and posts it as a
 * poll-completed event tagged with the active runtime's generation.
 */
package org.alvora.app.core.mesh

import java.util.concurrent.CancellationException

internal suspend fun MeshEngine.pollGateway(
    gateway: MeshGateway,
    cursor: String,
    commandCursor: String,
    active: MeshEngine.Runtime,
  ) {
    // Cancellation propagates; any other failure is reported as a failed result.
    val result =
      try {
        Result.success(gateway.poll(cursor, commandCursor))
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (failure: Throwable) {
        Result.failure(failure)
      }
    // Sent after success and failure alike; only cancellation skips it.
    eventChannel.send(
      MeshEngine.EngineEvent.GatewayPollCompleted(
        generation = active.generation,
        result = result,
      ),
    )
  }
