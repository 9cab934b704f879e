/*
 * Forwards, for each incoming number, whether it counts as positive.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class PositiveCountCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // toInt truncates first, so 0.9 becomes 0 and yields false.
        downstream.emit(value.toInt() > 0)
    }
}
