/*
 * Reconciles the automatic gateway with each emitted boolean, and publishes that value as the
 * gateway state if reconciliation throws.
 */
package org.alvora.app.runtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class GatewayValidationCollector(private val graph: RuntimeGraph) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        runCatching { graph.reconcileAutomaticGateway(value) }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                graph.publishAutomaticGatewayState(value)
            }
    }
}
