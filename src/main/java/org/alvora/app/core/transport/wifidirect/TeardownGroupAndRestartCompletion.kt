package org.alvora.app.core.transport.wifidirect

import kotlin.jvm.internal.Ref

/**
 * Returns a callback that schedules the restart only when invoked; creating it schedules nothing.
 */
private fun WifiDirectMeshTransport.teardownGroupAndRestartCompletion(
    restartAccepted: Ref.BooleanRef,
    runId: Long,
    delayMillis: Long,
    shouldRearmDnsSd: Boolean,
    reason: String,
): () -> Unit =
    {
        teardownGroupAndRestartScheduleRestart(
            restartAccepted = restartAccepted,
            runId = runId,
            delayMillis = delayMillis,
            shouldRearmDnsSd = shouldRearmDnsSd,
            reason = reason,
        )
    }
