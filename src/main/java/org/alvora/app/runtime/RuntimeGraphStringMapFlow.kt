/*
 * Maps a Flow<Any?> to session namespaces: each collect subscribes to source again, wrapping the
 * downstream collector in RuntimeGraphStringMapCollector.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RuntimeGraphStringMapFlow(
    private val source: Flow<Any?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(RuntimeGraphStringMapCollector(collector))
    }
}
