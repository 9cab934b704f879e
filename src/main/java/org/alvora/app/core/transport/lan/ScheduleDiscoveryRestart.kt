/*
 * Restarts discovery after a delay, but only if the run that scheduled the restart is still the
 * active one.
 */
package org.alvora.app.core.transport.lan

import kotlinx.coroutines.delay

private suspend fun scheduleDiscoveryRestart(
    totalDelayMillis: Long,
    transport: LanMeshTransport,
    runId: Long,
) {
    delay(totalDelayMillis)
    if (transport.isActiveRun(runId)) {
        // Reading and then clearing the flag means this restart consumes any pending full-restart
        // request.
        val replaceAcceptedLifecycle = transport.fullDiscoveryRestartRequired
        transport.fullDiscoveryRestartRequired = false
        transport.restartDiscovery("recovery", replaceAcceptedLifecycle)
    }
}
