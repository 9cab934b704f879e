package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.alvora.app.core.mesh.MeshEngineState

// Turns every mesh state update into a Unit tick.
internal class MeshStateMapFlow(
    private val upstream: Flow<MeshEngineState?>,
) : Flow<Unit> {
    /**
     * Each collect subscribes to upstream anew; null states also produce a tick.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MeshStateMapCollector(collector))
    }
}
