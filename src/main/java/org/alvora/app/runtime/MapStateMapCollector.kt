/*
 * Drops each map's contents and forwards only a Unit tick per emission.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class MapStateMapCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) {
        collector.emit(Unit)
    }
}
