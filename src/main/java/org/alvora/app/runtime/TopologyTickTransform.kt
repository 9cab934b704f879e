/*
 * Feeds the collector Unit ticks when enabled and nothing when disabled.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

internal class TopologyTickTransform {
    suspend operator fun invoke(
        collector: FlowCollector<Unit>,
        enabled: Boolean,
    ) {
        // When disabled, emitAll returns at once; when enabled, it suspends until the collecting
        // coroutine is cancelled.
        collector.emitAll(
            if (!enabled) emptyFlow() else flow {
                // Tick immediately, then once a minute while enabled.
                while (true) {
                    emit(Unit)
                    delay(60_000L)
                }
            },
        )
    }
}
