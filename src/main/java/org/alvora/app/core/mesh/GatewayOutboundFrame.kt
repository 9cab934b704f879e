/*
 * Bundles an outbound message's metadata with its encrypted frame, copying the bytes on entry and
 * on each frameCopy call.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.NodeId
import java.util.UUID

data class GatewayOutboundFrame(
    val messageId: UUID,
    val senderNodeId: NodeId,
    val senderName: String,
    val originalText: String?,
    val priority: MessagePriority,
    val createdAtMillis: Long,
    val incidentNamespace: String,
    val encryptedFrame: ByteArray,
) {
    private val frame = encryptedFrame.copyOf()

    init {
        require(frame.isNotEmpty())
        // Limits count UTF-8 bytes, not characters: 100 three-byte characters make 300 bytes and
        // fail the 256 cap.
        require(senderName.toByteArray(Charsets.UTF_8).size in 1..256)
        require(originalText == null || originalText.toByteArray(Charsets.UTF_8).size <= MAX_CONTROL_TEXT_BYTES)
        require(createdAtMillis > 0)
    }

    fun frameCopy(): ByteArray = frame.copyOf()

    private companion object {
        const val MAX_CONTROL_TEXT_BYTES = 4096
    }
}
