/*
 * Filters a Boolean flow down to its true values; each collection reruns the source through a
 * fresh filter.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrueValuesFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TrueValuesCollector(collector))
    }
}
