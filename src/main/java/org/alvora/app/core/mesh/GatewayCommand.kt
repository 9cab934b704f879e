/*
 * Defines an immutable gateway command whose constructor rejects malformed values. Every existing
 * instance has therefore passed each check in init.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.NodeId

data class GatewayCommand(
    val sequence: Long,
    val commandId: String,
    val targetPublicNodeId: String,
    val targetWireNodeId: NodeId?,
    val text: String,
    val priority: MessagePriority,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val leaseId: String,
    val leaseUntilMillis: Long,
) {
    init {
        require(sequence >= 0)
        require(commandId.matches(CANONICAL_UUID)) { "Command ID must be a canonical UUID" }
        // A target of "*" means broadcast and must carry no wire node ID. Any other target must be
        // 1 to 39 ASCII digits and must also carry a wire ID.
        if (targetPublicNodeId == BROADCAST_TARGET) {
            require(targetWireNodeId == null) { "Broadcast command must not contain a wire target" }
        } else {
            require(targetPublicNodeId.matches(PUBLIC_NODE_ID)) {
                "Target public node ID must contain 1..39 digits"
            }
            // With the safe call, a null targetWireNodeId gives null == true, which is false. A
            // non-broadcast command without a wire target is therefore rejected.
            require(targetWireNodeId?.value?.matches(CANONICAL_UUID) == true) {
                "Target wire node ID must be a canonical UUID"
            }
        }
        // The limit counts UTF-8 bytes, not characters. For example, 1,366 three-byte characters
        // make 4,098 bytes and fail.
        text.toByteArray(Charsets.UTF_8).size.also { size ->
            require(size in 1..MAX_TEXT_BYTES)
        }
        // Equal timestamps fail, since expiry must come strictly after creation. leaseUntilMillis
        // is not compared with either value.
        require(createdAtMillis > 0 && expiresAtMillis > createdAtMillis)
        leaseId.toByteArray(Charsets.UTF_8).size.also { size ->
            require(size in 1..MAX_LEASE_ID_BYTES)
        }
        require(leaseId.none(Char::isISOControl))
        require(leaseUntilMillis > 0)
    }

    private companion object {
        const val BROADCAST_TARGET: String = "*"
        const val MAX_TEXT_BYTES: Int = 4096
        const val MAX_LEASE_ID_BYTES: Int = 128
        val PUBLIC_NODE_ID: Regex = Regex("[0-9]{1,39}")
        /**
         * Only lowercase hex passes, and matches requires the whole string to fit, so an uppercase
         * UUID is rejected.
         */
        val CANONICAL_UUID: Regex = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
        )
    }
}
