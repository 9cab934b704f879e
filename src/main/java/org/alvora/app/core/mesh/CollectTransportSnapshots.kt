/*
 * Forwards each transport snapshot to the engine channel, tagged with the run generation.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.transport.MeshTransport

internal suspend fun MeshTransport.collectTransportSnapshots(
    engine: MeshEngine,
    runGeneration: Long,
  ) {
    snapshot.collect(SnapshotJobCollector(engine, runGeneration))
  }
