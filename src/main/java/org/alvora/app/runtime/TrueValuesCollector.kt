package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes only true values to the downstream collector; false values are silently dropped.
 */
internal class TrueValuesCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
