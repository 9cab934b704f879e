/*
 * Signals each mesh engine state emission, including null, as a Unit tick, discarding the state
 * itself.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

import org.alvora.app.core.mesh.MeshEngineState

internal class MeshStateMapCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<MeshEngineState?> {
    override suspend fun emit(value: MeshEngineState?) {
        collector.emit(Unit)
    }
}
