/*
 * Produces retry delays that double per attempt up to a maximum, then shifts each by a jitter
 * taken only from a key string, so the same attempt and key always give the same delay.
 */
package org.alvora.app.core.transport.wifidirect

/** Deterministic bounded backoff with stable jitter. */
class BackoffPolicy(
    private val initialDelayMillis: Long,
    private val maximumDelayMillis: Long,
) {
    init {
        require(initialDelayMillis > 0 && maximumDelayMillis >= initialDelayMillis) {
            "Invalid backoff range"
        }
    }

    fun delayMillis(attempt: Int): Long {
        require(attempt >= 0) { "attempt must be non-negative" }
        var delay = initialDelayMillis
        repeat(attempt) {
            // Returning before doubling past half the maximum caps the delay without Long
            // overflow. For example, with initial 100, max 1000 and attempt 4, the delay goes 100,
            // 200, 400, 800, then 800 > 500 returns 1000.
            if (delay >= maximumDelayMillis || delay > maximumDelayMillis / 2) {
                return maximumDelayMillis
            }
            delay *= 2
        }
        return delay.coerceAtMost(maximumDelayMillis)
    }

    fun jitteredDelayMillis(attempt: Int, stableKey: String): Long {
        val base = delayMillis(attempt)
        val jitterBound = (base / 5).coerceAtLeast(1L)
        // FNV-1a hash of the key keeps the jitter stable per key
        var hash = 0x811c9dc5.toInt()
        stableKey.forEach { character ->
            hash = hash.xor(character.code) * 0x01000193
        }
        val signedRange = 2 * jitterBound + 1
        val offset = Math.floorMod(hash, signedRange.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        // offset lies in 0..2*jitterBound, so the result spans base ± a fifth of base (at least
        // 1).
        val jittered = base - jitterBound + offset
        return jittered.coerceIn(1L, maximumDelayMillis)
    }
}
