package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector
import org.alvora.app.core.mesh.MeshEngineState

internal class RuntimeGraphBooleanMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Each engine state becomes its running flag; a value of another type throws
        // ClassCastException.
        collector.emit((value as MeshEngineState).running)
    }
}
