/*
 * Holds a mesh message whose constructor rejects any field combination that breaks the checks in
 * init, so every instance has passed them. Expiry is recomputed from creation time and TTL on each
 * read, and isExpired compares it with a clock value the caller supplies. The text factory fills
 * in defaults and goes through the same checks.
 */
package org.alvora.app.core.model

import java.util.UUID

data class MeshMessage(
    val id: UUID,
    val incidentNamespace: String,
    val senderId: NodeId,
    val senderName: String,
    val target: MessageTarget,
    val routePolicy: RoutePolicy,
    val createdAtMillis: Long,
    val ttlSeconds: Int,
    val priority: MessagePriority,
    val payload: MessagePayload
) {
    init {
        // The namespace must be exactly 12 characters from the URL-safe Base64 alphabet, with no
        // padding, so 11 or 13 characters fail.
        require(INCIDENT_NAMESPACE.matches(incidentNamespace)) {
            "Incident namespace must be 12 Base64URL characters"
        }
        // The limit counts UTF-8 bytes, not characters, so 100 three-byte characters (300 bytes)
        // fail against the limit of 256.
        val senderNameSize = senderName.toByteArray(Charsets.UTF_8).size
        require(senderNameSize in 1..MAX_SENDER_NAME_BYTES) {
            "Sender name is outside the encoded limit"
        }
        require(createdAtMillis > 0) { "Message timestamp must be positive" }
        // Receipts may live up to 2_592_000 seconds (30 days), and every other payload is capped
        // at 604_800 seconds (7 days).
        val maximumTtl =
            if (payload is MessagePayload.Receipt) {
                MAX_RECEIPT_TTL_SECONDS
            } else {
                MAX_TTL_SECONDS
            }
        require(ttlSeconds in 1..maximumTtl) {
            "Message TTL is outside the supported limit"
        }
        routePolicy.validateTarget(target)
        require(payload !is MessagePayload.Receipt || priority == MessagePriority.HIGH || priority == MessagePriority.EMERGENCY) {
            "Receipts must use high or emergency priority"
        }
        if (payload is MessagePayload.NodeAnnouncement) {
            require(routePolicy.mode == ChatMode.PASSIVE && target == MessageTarget.Broadcast) {
                "Node announcements must use passive broadcast routing"
            }
            require(payload.nodeId == senderId) {
                "Node announcement sender must match the announced node"
            }
        }
    }

    // Saturates at Long.MAX_VALUE instead of overflowing.
    val expiresAtMillis: Long
        get() {
            // Multiplying by a Long keeps a TTL of 2_592_000 from overflowing Int. For example,
            // createdAt 1_000 with a TTL of 60 gives 61_000.
            val lifetimeMillis = ttlSeconds * 1000L
            return if (createdAtMillis <= Long.MAX_VALUE - lifetimeMillis) {
                createdAtMillis + lifetimeMillis
            } else {
                Long.MAX_VALUE
            }
        }

    /**
     * The comparison is strictly greater, so at exactly expiresAtMillis the message still counts
     * as live.
     */
    fun isExpired(nowMillis: Long): Boolean = nowMillis > expiresAtMillis

    val allowsReceiptGeneration: Boolean
        get() = payload.allowsReceiptGeneration

    companion object {
        private val INCIDENT_NAMESPACE = Regex("[A-Za-z0-9_-]{12}")
        private const val MAX_SENDER_NAME_BYTES = 256
        const val MAX_TTL_SECONDS = 604_800
        const val MAX_RECEIPT_TTL_SECONDS = 2_592_000

        /**
         * The default TTL reads the priority argument: EMERGENCY gets 259_200 seconds (3 days) and
         * any other priority gets 604_800.
         */
        fun text(
            incidentNamespace: String,
            senderId: NodeId,
            senderName: String,
            target: MessageTarget,
            routePolicy: RoutePolicy,
            text: String,
            priority: MessagePriority = MessagePriority.NORMAL,
            createdAtMillis: Long = System.currentTimeMillis(),
            ttlSeconds: Int = if (priority == MessagePriority.EMERGENCY) 259_200 else MAX_TTL_SECONDS,
            id: UUID = UUID.randomUUID()
        ): MeshMessage = MeshMessage(
            id = id,
            incidentNamespace = incidentNamespace,
            senderId = senderId,
            senderName = senderName,
            target = target,
            routePolicy = routePolicy,
            createdAtMillis = createdAtMillis,
            ttlSeconds = ttlSeconds,
            priority = priority,
            payload = MessagePayload.Text(text)
        )
    }
}
