/*
 * Classifies each incoming mesh message as accepted or as rejected for one reason, running routing
 * and timestamp checks before it consults a bounded cache of sender and message ID pairs. Only
 * messages that pass every earlier check are recorded, so rejected packets never take a cache
 * slot. The cache drops its oldest entries once it exceeds its bound, and both public methods are
 * synchronized on the instance.
 */
package org.alvora.app.core.protocol

import java.util.LinkedHashMap
import java.util.UUID

import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId

/**
 * Bounded duplicate protection for mesh packets.
 *
 * The cache stores only opaque sender IDs and message IDs. A defensive LRU
 * bound prevents long-running nodes from accumulating unbounded state while
 * still rejecting recent replays.
 */
class ReplayProtector(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val maxFutureSkewMillis: Long = DEFAULT_MAX_FUTURE_SKEW_MILLIS,
) {
    init {
        require(maxEntries > 0) { "Replay window must retain at least one entry" }
        require(maxFutureSkewMillis >= 0) { "Future clock skew must not be negative" }
    }

    enum class Decision {
        ACCEPT,
        OWN_MESSAGE,
        DUPLICATE,
        EXPIRED,
        FUTURE_TIMESTAMP,
        WRONG_DIRECT_DESTINATION,
        ROUTE_VIOLATION,
    }

    private data class ReplayKey(
        val senderId: NodeId,
        val messageId: UUID,
    )

    /**
     * The map is built access-ordered, but inspect only reads with containsKey and writes keys
     * that are absent, so its iteration head is the oldest inserted key. Values are Unit because
     * only key presence matters.
     */
    private val seen = LinkedHashMap<ReplayKey, Unit>(128, 0.75f, true)

    @Synchronized
    fun inspect(
        message: MeshMessage,
        observedHopCount: Int,
        localNodeId: NodeId,
        nowMillis: Long,
    ): Decision {
        if (message.senderId == localNodeId) return Decision.OWN_MESSAGE

        /**
         * Hop counts outside 0..maxHops are rejected. With maxHops 3, a count of 4 or of -1 fails.
         */
        if (observedHopCount !in 0..message.routePolicy.maxHops) {
            return Decision.ROUTE_VIOLATION
        }
        /**
         * A direct message must name this node as a Node target and arrive within one hop. A
         * non-Node target counts as a route violation, not as a wrong destination.
         */
        if (message.routePolicy.mode == ChatMode.DIRECT) {
            val target = message.target as? MessageTarget.Node ?: return Decision.ROUTE_VIOLATION
            if (target.nodeId != localNodeId) return Decision.WRONG_DIRECT_DESTINATION
            if (observedHopCount > 1) return Decision.ROUTE_VIOLATION
        }

        /**
         * safeAdd saturates, so a huge clock value cannot wrap negative and reject everything.
         * With now 1000 and the default skew, createdAt may be up to 301000.
         */
        if (message.createdAtMillis > safeAdd(nowMillis, maxFutureSkewMillis)) {
            return Decision.FUTURE_TIMESTAMP
        }
        if (message.isExpired(nowMillis)) return Decision.EXPIRED

        val key = ReplayKey(message.senderId, message.id)
        /**
         * A duplicate is caught only while its key is among the newest maxEntries recorded. An
         * evicted key is accepted again if its timestamps still pass.
         */
        if (seen.containsKey(key)) return Decision.DUPLICATE

        seen[key] = Unit
        /**
         * One insert exceeds the bound by at most one, so this loop normally removes a single
         * eldest entry.
         */
        while (seen.size > maxEntries) {
            val eldest = seen.entries.iterator()
            eldest.next()
            eldest.remove()
        }
        return Decision.ACCEPT
    }

    @Synchronized
    fun clear() {
        // Forgets every key, so previously seen messages can be accepted again.
        seen.clear()
    }

    companion object {
        const val DEFAULT_MAX_ENTRIES: Int = 8_192
        const val DEFAULT_MAX_FUTURE_SKEW_MILLIS: Long = 5 * 60 * 1_000L

        /**
         * Saturation assumes right is non-negative, which init enforces for the skew.
         */
        private fun safeAdd(
            left: Long,
            right: Long,
        ): Long = if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right
    }
}
