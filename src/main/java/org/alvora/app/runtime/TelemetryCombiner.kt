/*
 * Pairs a running flag with a gateway state in a TelemetryRuntimeSnapshot and changes neither
 * value.
 */
package org.alvora.app.runtime

internal class TelemetryCombiner {
    suspend operator fun invoke(
        running: Boolean,
        gateway: AutomaticGatewayState,
    ): TelemetryRuntimeSnapshot =
        TelemetryRuntimeSnapshot(
            running = running,
            gateway = gateway,
        )
}
