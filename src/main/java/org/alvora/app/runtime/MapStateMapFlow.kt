package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Turns every map update into a Unit tick.
internal class MapStateMapFlow(
    private val upstream: Flow<Map<*, *>>,
) : Flow<Unit> {
    /**
     * Each collector gets its own upstream subscription; map contents are never read.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MapStateMapCollector(collector))
    }
}
