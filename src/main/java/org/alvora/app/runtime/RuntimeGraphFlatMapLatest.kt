package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import org.alvora.app.core.mesh.MeshEngineState

/**
 * Suspends until the chosen flow completes, so switching sessions requires cancelling this
 * collection.
 */
internal suspend fun FlowCollector<MeshEngineState>.emitSessionEngineState(
    session: RuntimeGraph.ActiveSession?,
) {
    // Without an active engine, a single default state is emitted.
    emitAll(session?.engine?.state ?: flowOf(MeshEngineState()))
}
