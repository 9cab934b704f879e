/*
 * After a delay, resumes Wi-Fi Direct setup at the first unfinished step, unless the run, the
 * radio state or the setup generation has changed in the meantime.
 */
package org.alvora.app.core.transport.wifidirect

import kotlinx.coroutines.delay

private suspend fun WifiDirectMeshTransport.runSetupRetry(
    delayMillis: Long,
    runId: Long,
    expectedSetupGeneration: Long,
) {
    delay(delayMillis)
    if (!isActiveRun(runId) || !p2pRadioEnabled || setupGeneration != expectedSetupGeneration) {
        return
    }

    // A retry that finds stale state returns above without clearing this field.
    setupRetryJob = null
    when {
        p2pChannel == null -> initializeChannelAndAdvertise(runId)
        !localServiceRegistered -> registerLocalService(runId)
        !serviceRequestRegistered -> registerServiceRequest(runId)
        else -> startDiscovery(runId)
    }
}
