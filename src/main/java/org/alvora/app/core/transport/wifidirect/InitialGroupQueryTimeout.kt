package org.alvora.app.core.transport.wifidirect

import android.net.wifi.p2p.WifiP2pManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.alvora.app.core.transport.MeshTransportEvent

internal suspend fun WifiDirectMeshTransport.initialGroupQueryTimeout(
    completed: Ref.BooleanRef,
    runId: Long,
    channel: WifiP2pManager.Channel,
    callbackSetupGeneration: Long
) {
    // Waits 2.5 s for the initial group query; the shared completed flag shows whether it
    // answered.
    delay(2500L)
    if (!completed.element && isActiveSetup(runId = runId, channel = channel, callbackSetupGeneration = callbackSetupGeneration)) {
        completed.element = true
        val failureDetail = "Android did not return the initial P2P group state; continuing discovery"
        logTransport("initial_group_query_timeout")
        emitNonCritical(
            MeshTransportEvent.Error(
                code = "P2P_GROUP_QUERY_FAILED",
                message = failureDetail,
                recoverable = true
            )
        )
        // Fails open: the error is recoverable, and setup continues with service registration and
        // a later recheck.
        registerLocalService(runId)
        scheduleInitialGroupFailOpenRecheck(runId = runId, channel = channel, callbackSetupGeneration = callbackSetupGeneration)
    }
}
