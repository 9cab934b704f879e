/*
 * Immutable value pairing gateway and server reachability with the current lease, whose id and
 * expiries are nullable, plus a serverReachable flag.
 */
package org.alvora.app.runtime

import org.alvora.app.core.gateway.GatewayReachability
import org.alvora.app.core.gateway.ServerReachability

data class GatewayReachabilityState(
    val gatewayReachability: GatewayReachability,
    val serverReachability: ServerReachability,
    val leaseId: String?,
    val leaseExpiresAtMillis: Long?,
    val leaseExpiresAtServerSeconds: Long?,
    val serverReachable: Boolean,
)
