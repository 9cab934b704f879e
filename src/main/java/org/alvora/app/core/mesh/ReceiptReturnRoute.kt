/*
 * Pairs a message target with the route policy used for returning a receipt.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.RoutePolicy

data class ReceiptReturnRoute(
    val target: MessageTarget,
    val policy: RoutePolicy,
)
