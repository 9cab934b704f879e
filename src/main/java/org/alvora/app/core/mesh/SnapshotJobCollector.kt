/*
 * Wraps each transport snapshot in a snapshot-changed engine event carrying the run generation
 * fixed at construction, then sends it to the engine channel.
 */
package org.alvora.app.core.mesh

import kotlinx.coroutines.flow.FlowCollector

import org.alvora.app.core.transport.MeshTransportSnapshot

internal class SnapshotJobCollector(
  private val engine: MeshEngine,
  private val runGeneration: Long,
) : FlowCollector<MeshTransportSnapshot> {
  override suspend fun emit(value: MeshTransportSnapshot) {
    engine.eventChannel.send(MeshEngine.EngineEvent.TransportSnapshotChanged(runGeneration, value))
  }
}
