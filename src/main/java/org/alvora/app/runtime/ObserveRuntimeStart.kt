/*
 * Sends a single Unit tick to the receiving collector.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.emitStart() {
    emit(Unit)
}
