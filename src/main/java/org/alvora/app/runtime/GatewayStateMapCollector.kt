/*
 * Forwards each gateway state emission, null included, downstream as a bare Unit tick.
 */
package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class GatewayStateMapCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<AutomaticGatewayState?> {
    override suspend fun emit(value: AutomaticGatewayState?) {
        collector.emit(Unit)
    }
}
