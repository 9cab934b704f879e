/*
 * After a delay, resumes a still-current run by re-arming DNS-SD or by restarting discovery and
 * connecting.
 */
package org.alvora.app.core.transport.wifidirect

import kotlinx.coroutines.delay

internal suspend fun WifiDirectMeshTransport.scheduleRestartAfterDelay(
    runId: Long,
    delayMillis: Long,
    shouldRearmDnsSd: Boolean,
    reason: String,
) {
    delay(delayMillis)
    // A newer run may have started during the delay, so a stale run stops here.
    if (!isActiveRun(runId)) return
    tearingDown = false
    if (shouldRearmDnsSd) {
        dnsSdRearmAttempts += 1
        startDisconnectedDnsSdRearm(runId, reason)
    } else {
        startDiscovery(runId)
        maybeConnectCandidate(runId)
    }
}
