/*
 * Wraps each transport event in an engine event carrying the run generation fixed at construction,
 * then sends it to the engine channel.
 */
package org.alvora.app.core.mesh

import kotlinx.coroutines.flow.FlowCollector

import org.alvora.app.core.transport.MeshTransportEvent

internal class EventJobCollector(
  private val engine: MeshEngine,
  private val runGeneration: Long,
) : FlowCollector<MeshTransportEvent> {
  override suspend fun emit(value: MeshTransportEvent) {
    engine.eventChannel.send(MeshEngine.EngineEvent.Transport(runGeneration, value))
  }
}
