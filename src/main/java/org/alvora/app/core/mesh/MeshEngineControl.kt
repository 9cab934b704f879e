/*
 * Declares the suspending control surface of the mesh engine: lifecycle, message submission, sync
 * and gateway triggers, and delivery or read marking.
 */
package org.alvora.app.core.mesh

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import org.alvora.app.core.model.MeshMessage

interface MeshEngineControl {
    /**
     * A StateFlow always holds a current value for observers to read.
     */
    val state: StateFlow<MeshEngineState>

    suspend fun start(): MeshEngineStartResult

    suspend fun stop()

    suspend fun shutdown()

    suspend fun submit(message: MeshMessage): MeshSubmitResult

    suspend fun requestContactSync()

    suspend fun gatewayAvailabilityChanged()

    suspend fun markDelivered(messageId: UUID): Boolean

    suspend fun markRead(messageId: UUID): Boolean
}
