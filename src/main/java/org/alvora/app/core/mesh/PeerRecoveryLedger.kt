/*
 * Keeps at most one grace-period recovery per peer, keyed by peer id, with a deadline set from an
 * elapsed-time clock plus graceMillis. begin records a new entry or returns the pending one,
 * linkedAgain cancels it, and evaluateExpiry decides what a firing timer should do. The token from
 * begin must be passed back, so a check carrying an earlier recovery's token gets Stale rather
 * than ending a newer recovery.
 */
package org.alvora.app.core.mesh

/**
 * Tracks grace-period recovery only.
 */
class PeerRecoveryLedger(
    private val graceMillis: Long,
) {
    /** Immutable recovery entry for a peer while its grace timer runs. */
    data class Recovery(
        val peerId: String,
        val token: Long,
        val deadlineElapsedMillis: Long,
    )

    sealed interface ExpiryDecision {
        data object Expired : ExpiryDecision
        data class Wait(val remainingMillis: Long) : ExpiryDecision
        data object Stale : ExpiryDecision
    }

    private val recoveries = LinkedHashMap<String, Recovery>()
    private var nextToken = 0L

    init {
        require(graceMillis > 0)
    }

    /** A concurrent drop never shortens or extends an existing grace window. */
    fun begin(peerId: String, nowElapsedMillis: Long): Recovery {
        require(peerId.isNotBlank())
        // A repeat call returns the pending entry with its original token.
        recoveries[peerId]?.let { return it }
        // Tokens wrap back to 1 instead of overflowing.
        nextToken = if (nextToken == Long.MAX_VALUE) 1L else nextToken + 1L
        // With graceMillis 5000 and now 1000, the deadline is 6000.
        return Recovery(
            peerId = peerId,
            token = nextToken,
            deadlineElapsedMillis = nowElapsedMillis.saturatingAdd(graceMillis),
        ).also { recoveries[peerId] = it }
    }

    fun linkedAgain(peerId: String): Boolean = recoveries.remove(peerId) != null

    fun evaluateExpiry(
        peerId: String,
        token: Long,
        nowElapsedMillis: Long,
    ): ExpiryDecision {
        val current = recoveries[peerId] ?: return ExpiryDecision.Stale
        // A peer that begins again after linkedAgain gets a new token, so a check holding the
        // older token is Stale.
        if (current.token != token) return ExpiryDecision.Stale
        if (nowElapsedMillis < current.deadlineElapsedMillis) {
            return ExpiryDecision.Wait(
                positiveDistance(current.deadlineElapsedMillis, nowElapsedMillis),
            )
        }
        // Reaching the deadline exactly counts as expired, and removing the entry makes any later
        // check return Stale.
        recoveries.remove(peerId)
        return ExpiryDecision.Expired
    }

    /**
     * Returns a copy in begin order that later changes do not affect.
     */
    fun peerIds(): Set<String> = recoveries.keys.toSet()

    fun clear() {
        recoveries.clear()
    }

    /**
     * Caps the result at Long.MAX_VALUE; for example, Long.MAX_VALUE - 10 plus 5000 gives
     * Long.MAX_VALUE.
     */
    private fun Long.saturatingAdd(amount: Long): Long =
        if (this <= Long.MAX_VALUE - amount) this + amount else Long.MAX_VALUE

    /** Clamps to Long.MAX_VALUE when the difference would overflow. */
    private fun positiveDistance(later: Long, earlier: Long): Long =
        if (later >= 0L && earlier < later - Long.MAX_VALUE) {
            Long.MAX_VALUE
        } else {
            later - earlier
        }
}
