/*
 * Forwards only the running flag of each MeshEngineState to a wrapped boolean collector, in
 * emission order.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector
import org.alvora.app.core.mesh.MeshEngineState

private class RunningStateCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<MeshEngineState> {
    override suspend fun emit(value: MeshEngineState) {
        collector.emit(value.running)
    }
}
