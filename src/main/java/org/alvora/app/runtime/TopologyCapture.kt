/*
 * Groups a namespace, a mesh engine state and an optional gateway reachability state.
 */
package org.alvora.app.runtime

import org.alvora.app.core.mesh.MeshEngineState

internal data class TopologyCapture(
    val namespace: String,
    val engineState: MeshEngineState,
    val gatewayState: GatewayReachabilityState?,
)
