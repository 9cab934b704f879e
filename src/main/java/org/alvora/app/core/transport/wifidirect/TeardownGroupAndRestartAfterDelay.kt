package org.alvora.app.core.transport.wifidirect

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun WifiDirectMeshTransport.teardownGroupAndRestartAfterDelay(
    restartAccepted: Ref.BooleanRef,
    runId: Long,
    delayMillis: Long,
    shouldRearmDnsSd: Boolean,
    reason: String,
) {
    // Waits a fixed 2000 ms before scheduling; delayMillis is passed on for the later restart
    // wait.
    delay(2000L)
    teardownGroupAndRestartScheduleRestart(
        restartAccepted = restartAccepted,
        runId = runId,
        delayMillis = delayMillis,
        shouldRearmDnsSd = shouldRearmDnsSd,
        reason = reason,
    )
}
