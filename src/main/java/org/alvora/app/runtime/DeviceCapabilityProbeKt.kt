/*
 * Builds the gateway part of the mesh capability JSON from a reachability state, reporting a lease
 * only while it is complete and not yet expired.
 */
@file:JvmName("DeviceCapabilityProbeKt")

package org.alvora.app.runtime

import org.alvora.app.core.gateway.GatewayReachability
import org.alvora.app.core.gateway.ServerReachability
import org.json.JSONObject

internal fun gatewayCapabilityFields(
    gatewayState: GatewayReachabilityState?,
    nowMillis: Long,
): JSONObject {
    // A null state is treated as unknown reachability with no lease.
    val state = gatewayState ?: GatewayReachabilityState(
        GatewayReachability.UNKNOWN,
        ServerReachability.UNKNOWN,
        null,
        null,
        null,
        false,
    )
    // All four lease conditions must hold; for example, a lease expiring at nowMillis itself is
    // already unusable.
    val hasUsableLease = state.leaseId != null &&
        state.serverReachability == ServerReachability.LEASED &&
        state.leaseExpiresAtMillis?.let { it > nowMillis } == true &&
        state.leaseExpiresAtServerSeconds != null
    // LEASED is reported only when the lease is usable; a LEASED state without one is reported as
    // UNKNOWN.
    return JSONObject()
        .put(
            "gateway",
            state.gatewayReachability == GatewayReachability.LIVE ||
                state.gatewayReachability == GatewayReachability.DTN,
        )
        .put("gatewayReachability", state.gatewayReachability.wireValue)
        .put(
            "serverReachability",
            if (hasUsableLease) ServerReachability.LEASED.wireValue
            else state.serverReachability.takeIf { it != ServerReachability.LEASED }?.wireValue
                ?: ServerReachability.UNKNOWN.wireValue,
        )
        .apply {
            if (hasUsableLease) {
                put("gatewayLeaseId", state.leaseId)
                put("gatewayLeaseExpiresAt", requireNotNull(state.leaseExpiresAtServerSeconds))
            }
        }
}
