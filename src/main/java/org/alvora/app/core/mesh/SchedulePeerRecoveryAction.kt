/*
 * Waits, then reports that a peer's recovery time has elapsed by sending a PeerRecoveryElapsed
 * event on the engine's event channel.
 */
package org.alvora.app.core.mesh

import kotlinx.coroutines.delay

internal suspend fun schedulePeerRecoveryAction(
    delayMillis: Long,
    engine: MeshEngine,
    runGeneration: Long,
    peerId: String,
    token: Long
) {
    // Zero or negative delays become 1 ms.
    delay(delayMillis.coerceAtLeast(1L))
    engine.eventChannel.send(MeshEngine.EngineEvent.PeerRecoveryElapsed(runGeneration, peerId, token))
}
