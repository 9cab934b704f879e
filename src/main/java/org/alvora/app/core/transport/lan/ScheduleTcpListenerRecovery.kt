/*
 * After a delay, builds a new TCP link hub for a run that is still active and starts listening on
 * it.
 */
package org.alvora.app.core.transport.lan

import kotlinx.coroutines.delay

private suspend fun scheduleTcpListenerRecovery(
    retryDelayMillis: Long,
    transport: LanMeshTransport,
    runId: Long,
) {
    delay(retryDelayMillis)
    if (!transport.isActiveRun(runId)) return
    transport.listenerRecoveryJob = null
    val hub = transport.createLinkHub(runId)
    transport.linkHub = hub
    // Once the fallback has been tried, port 0 lets the system pick a free port. Otherwise the
    // configured listenPort is used again.
    hub.startListening(
        if (transport.listenerFallbackAttempted) 0 else transport.config.listenPort,
    )
}
