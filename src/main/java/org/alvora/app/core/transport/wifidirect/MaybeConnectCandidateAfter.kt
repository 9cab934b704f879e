package org.alvora.app.core.transport.wifidirect

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun WifiDirectMeshTransport.maybeConnectCandidateAfter(
    nextEligibleAt: Ref.LongRef,
    now: Long,
    runId: Long
) {
    // Waits at least 1 ms; e.g. eligible 1200, now 1000 waits 200.
    delay((nextEligibleAt.element - now).coerceAtLeast(1))
    if (isActiveRun(runId)) maybeConnectCandidate(runId)
}
