/*
 * Turns a number flow into a Boolean flow, one flag per source value.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PositiveCountFlow(
    private val source: Flow<Number>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect runs the source anew with a fresh mapping collector.
        source.collect(PositiveCountCollector(collector))
    }
}
