/*
 * Turns each upstream value, cast to an ActiveSession, into its namespace; a null session sends
 * null downstream.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class RuntimeGraphStringMapCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit((value as RuntimeGraph.ActiveSession?)?.namespace)
    }
}
