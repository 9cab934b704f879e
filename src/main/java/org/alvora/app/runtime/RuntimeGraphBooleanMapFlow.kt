/*
 * Adapts a Flow<Any?> into a Flow<Boolean>: every collect subscribes to source anew through
 * RuntimeGraphBooleanMapCollector.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RuntimeGraphBooleanMapFlow(
    private val source: Flow<Any?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RuntimeGraphBooleanMapCollector(collector))
    }
}
