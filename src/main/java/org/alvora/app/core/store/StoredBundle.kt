/*
 * Holds one stored bundle's routing metadata, encrypted frame and delivery state, and refuses
 * construction with inconsistent values.
 */
package org.alvora.app.core.store

import java.util.UUID
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.TargetType

data class StoredBundle(
    val id: UUID,
    val incidentNamespace: String,
    val senderId: String,
    val senderName: String,
    val targetType: TargetType,
    val targetValue: String,
    val mode: ChatMode,
    val maxHops: Int,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val priority: MessagePriority,
    val payloadType: PayloadType,
    val encryptedFrame: ByteArray,
    val frameHash: ByteArray,
    val hopCount: Int,
    val localOrigin: Boolean,
    val state: BundleState,
    val updatedAtMillis: Long,
) {
    /**
     * Each failed check throws IllegalArgumentException, so no instance has an empty frame, a
     * wrong-sized hash, an out-of-range hop count or an expiry before creation.
     */
    init {
        require(encryptedFrame.isNotEmpty())
        require(frameHash.size == SHA256_BYTES)
        // With maxHops 3, hopCount may be 0 through 3.
        require(hopCount in 0..maxHops)
        require(expiresAtMillis >= createdAtMillis)
    }

    companion object {
        /**
         * Length of a SHA-256 digest in bytes.
         */
        const val SHA256_BYTES = 32
    }
}
