/*
 * Sends one metadata event in enqueue order. It first waits for the delivery queued before it,
 * then sends the event only if its run is still active. The queue bookkeeping on the transport is
 * updated afterwards in every case. The caller must store this delivery's Job in the ref before
 * the finally block runs.
 */
package org.alvora.app.core.transport.lan

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.alvora.app.core.transport.MeshTransportEvent

private suspend fun enqueueMetadataDelivery(
    predecessor: Job?,
    transport: LanMeshTransport,
    runId: Long,
    event: MeshTransportEvent,
    job: Ref.ObjectRef<Job?>,
) {
    try {
        // A null predecessor means no earlier delivery is pending, so sending starts at once.
        predecessor?.join()
        if (transport.isActiveRun(runId)) {
            transport.eventChannel.send(event)
        }
    } finally {
        // The count is floored at zero, so an extra decrement leaves it at 0 instead of going
        // negative.
        transport.queuedMetadataDeliveries = (transport.queuedMetadataDeliveries - 1).coerceAtLeast(0)
        val delivery = job.element
            ?: throw UninitializedPropertyAccessException("lateinit property delivery has not been initialized")
        // Only the last queued delivery clears the tail, so later deliveries keep chaining on it.
        if (transport.metadataDeliveryTail === delivery) {
            transport.metadataDeliveryTail = null
        }
    }
}
