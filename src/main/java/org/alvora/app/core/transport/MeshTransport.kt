/*
 * Defines a peer transport with observable state and an event stream: start it, enqueue frames per
 * peer id, then stop.
 */
package org.alvora.app.core.transport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface MeshTransport {
    val snapshot: StateFlow<MeshTransportSnapshot>
    val events: Flow<MeshTransportEvent>

    suspend fun start(): TransportStartResult
    suspend fun send(peerId: String, frame: ByteArray): TransportEnqueueResult
    suspend fun stop()
}
