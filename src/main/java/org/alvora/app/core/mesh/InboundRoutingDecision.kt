/*
 * Routing outcome: acceptance carrying a disposition, or rejection carrying a textual reason.
 */
package org.alvora.app.core.mesh

sealed interface InboundRoutingDecision {
    data class Accept(val disposition: InboundDisposition) : InboundRoutingDecision
    data class Reject(val reason: String) : InboundRoutingDecision
}
