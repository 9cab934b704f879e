/*
 * Pairs whether telemetry is running with the automatic gateway's state.
 */
package org.alvora.app.runtime

internal data class TelemetryRuntimeSnapshot(
    val running: Boolean,
    val gateway: AutomaticGatewayState,
)
