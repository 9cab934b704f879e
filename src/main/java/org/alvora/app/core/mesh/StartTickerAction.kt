/*
 * Sends a Tick event stamped with the engine clock's reading once per period until the given scope
 * is cancelled.
 */
package org.alvora.app.core.mesh

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun startTickerAction(scope: CoroutineScope, period: Long, engine: MeshEngine, runGeneration: Long) {
    while (scope.isActive) {
        // The wait comes before the send, so the first tick arrives one period after start.
        delay(period)
        engine.eventChannel.send(
            MeshEngine.EngineEvent.Tick(
                runGeneration,
                engine.clock()
            )
        )
    }
}
