/*
 * Exposes a MeshEngineState flow as a flow of its running flags, with one boolean per upstream
 * state.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.alvora.app.core.mesh.MeshEngineState

private class RunningStateFlow(
    private val upstream: Flow<MeshEngineState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes upstream anew, and repeated values pass through unfiltered.
        upstream.collect(
            object : FlowCollector<MeshEngineState> {
                override suspend fun emit(value: MeshEngineState) {
                    collector.emit(value.running)
                }
            },
        )
    }
}
