package org.alvora.app.core.transport.lan

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object LanDialPolicy {
    /**
     * The lexicographically smaller peer ID is the only dialer for a pair.
     * This strict order is the connection-establishment tie-breaker.
     */
    fun shouldInitiate(localPeerId: String, remotePeerId: String): Boolean {
        require(localPeerId.isNotBlank()) { "localPeerId is required" }
        require(remotePeerId.isNotBlank()) { "remotePeerId is required" }
        // Equal IDs return false on both sides, so a peer never dials itself; distinct IDs give
        // exactly one dialer.
        return localPeerId != remotePeerId && localPeerId < remotePeerId
    }

    /**
     * The preferred dialer is eligible as soon as the peer is seen; the passive
     * side only after the fallback delay, saturating instead of overflowing.
     */
    fun eligibleAtMillis(
        localPeerId: String,
        remotePeerId: String,
        firstSeenMillis: Long,
        passiveFallbackMillis: Long,
    ): Long {
        require(firstSeenMillis >= 0L) { "firstSeenMillis must not be negative" }
        require(passiveFallbackMillis > 0L) { "passiveFallbackMillis must be positive" }
        return if (shouldInitiate(localPeerId, remotePeerId)) {
            firstSeenMillis
        } else {
            // Example: first seen 1000, fallback 5000 gives 6000; near Long.MAX_VALUE the sum
            // clamps instead of wrapping negative.
            saturatingAdd(firstSeenMillis, passiveFallbackMillis)
        }
    }

    /**
     * Exponential backoff capped at the configured maximum, with a bounded,
     * deterministic per-key jitter of about one fifth of the delay.
     */
    fun retryDelayMillis(
        failureAttempt: Int,
        initialBackoffMillis: Long,
        maximumBackoffMillis: Long,
        stableKey: String,
    ): Long {
        require(failureAttempt >= 0) { "failureAttempt must not be negative" }
        require(initialBackoffMillis > 0L && maximumBackoffMillis >= initialBackoffMillis) {
            "invalid backoff range"
        }
        require(stableKey.isNotEmpty()) { "stableKey is required" }
        var base = initialBackoffMillis
        repeat(failureAttempt) {
            if (base >= maximumBackoffMillis) {
                return@repeat
            }
            // Checking against half the cap before doubling keeps base * 2 from overflowing.
            // Example: initial 1000, cap 30000, attempt 3 gives 8000.
            base = if (base > maximumBackoffMillis / 2L) {
                maximumBackoffMillis
            } else {
                base * 2L
            }
        }
        base = base.coerceAtMost(maximumBackoffMillis)

        val jitterLimit = (base / 5L).coerceAtLeast(1L)
        // Fixed-width 32-bit FNV-1a so the jitter does not depend on a
        // platform's default string-hash algorithm.
        val hash = stableKey.fold(-2128831035) { value, character ->
            (value xor character.code) * 16777619
        }
        // Offsets cover 0..2*jitterLimit. Example: base 8000 gives limit 1600, width 3201, and a
        // delay of 6400..9600 before clamping.
        val width = (jitterLimit * 2L + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // floorMod keeps the offset non-negative even when the hash is negative.
        val offset = Math.floorMod(hash, width)
        // The result is always at least 1 and never above the cap, so jitter at the cap can only
        // shorten the delay.
        return (base - jitterLimit + offset)
            .coerceIn(1L, maximumBackoffMillis)
    }

    /**
     * Only overflow from a positive right operand is saturated.
     */
    internal fun saturatingAdd(left: Long, right: Long): Long =
        if (right > 0L && left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right
}
