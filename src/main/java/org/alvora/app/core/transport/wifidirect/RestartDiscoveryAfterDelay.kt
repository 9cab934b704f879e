package org.alvora.app.core.transport.wifidirect

import kotlinx.coroutines.delay

internal suspend fun WifiDirectMeshTransport.restartDiscoveryAfterDelay(runId: Long) {
    delay(config.discoveryRestartDelayMillis)
    // Rechecks the run after the delay, so a stopped run stays stopped.
    if (isActiveRun(runId)) startDiscovery(runId)
}
