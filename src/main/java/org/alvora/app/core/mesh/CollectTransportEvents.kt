/*
 * Forwards each transport event to the engine channel, tagged with the run generation.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.transport.MeshTransport

internal suspend fun MeshTransport.collectTransportEvents(
    engine: MeshEngine,
    runGeneration: Long,
  ) {
    events.collect(EventJobCollector(engine, runGeneration))
  }
