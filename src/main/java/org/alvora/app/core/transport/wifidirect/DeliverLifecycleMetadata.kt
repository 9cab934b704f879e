package org.alvora.app.core.transport.wifidirect

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.alvora.app.core.transport.MeshTransportEvent

/**
 * Delivers lifecycle metadata in order: waits for the previous delivery, then
 * sends the event only while the run is still active.
 */
internal suspend fun WifiDirectMeshTransport.deliverLifecycleMetadata(
    predecessor: Job?,
    runId: Long,
    event: MeshTransportEvent,
    delivery: Ref.ObjectRef<Job>
) {
    try {
        // Waiting first keeps events in order; the run is checked after the wait, so a run ended
        // meanwhile sends nothing.
        predecessor?.join()
        if (isActiveRun(runId)) eventChannel.send(event)
    } finally {
        val deliveryJob = delivery.element
            ?: throw UninitializedPropertyAccessException("lateinit property delivery has not been initialized")
        // Only the newest delivery clears the tail.
        if (lifecycleDeliveryTail === deliveryJob) {
            lifecycleDeliveryTail = null
        }
    }
}
