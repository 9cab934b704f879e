package org.alvora.app.core.transport.wifidirect

/**
 * Liveness counter for an authenticated link.
 *
 * [onProbeTick] while a probe is still unacknowledged counts as one miss; reaching
 * [missedProbeThreshold] consecutive misses closes the link. Any validly authenticated inbound
 * frame resets the counter.
 */
internal class HeartbeatLiveness(
    private val missedProbeThreshold: Int,
) {
    init {
        // With a threshold of at least two, a single lost probe never closes the link on its own.
        require(missedProbeThreshold >= 2) { "missedProbeThreshold must be at least two" }
    }

    private var outstandingNonce: Long? = null
    private var writingNonce: Long? = null
    private var earlyPongNonce: Long? = null
    private var consecutiveMisses = 0

    @Synchronized
    fun onProbeWriteStarted(nonce: Long) {
        require(nonce > 0L)
        writingNonce = nonce
        // A PONG remembered from an earlier write is dropped so it cannot carry over to this
        // probe.
        earlyPongNonce = null
    }

    @Synchronized
    fun onProbeIssued(nonce: Long) {
        require(nonce > 0L)
        writingNonce = null
        // A PONG seen while this probe was still being written already acknowledges it.
        if (earlyPongNonce == nonce) {
            earlyPongNonce = null
            outstandingNonce = null
            consecutiveMisses = 0
        } else {
            outstandingNonce = nonce
        }
    }

    @Synchronized
    fun onValidInbound() {
        outstandingNonce = null
        writingNonce = null
        earlyPongNonce = null
        consecutiveMisses = 0
    }

    @Synchronized
    fun onPong(nonce: Long) {
        // A PONG matching neither nonce is ignored and does not reset the count.
        when {
            outstandingNonce == nonce -> {
                outstandingNonce = null
                earlyPongNonce = null
                consecutiveMisses = 0
            }
            writingNonce == nonce -> {
                // The peer may echo the probe before the write returns; remember the PONG
                // until onProbeIssued sees the same nonce.
                earlyPongNonce = nonce
                outstandingNonce = null
                consecutiveMisses = 0
            }
        }
    }

    /** Returns true when the caller should close this link after an idle probe interval. */
    @Synchronized
    fun onProbeTick(): Boolean {
        // Each probe counts at most one miss because its nonce is cleared here. Ticks with no
        // probe pending leave the count unchanged. With threshold 3, three ticks that each follow
        // an unanswered probe return true.
        if (outstandingNonce != null) {
            consecutiveMisses += 1
            outstandingNonce = null
        }
        return consecutiveMisses >= missedProbeThreshold
    }

    @Synchronized
    fun missedProbes(): Int = consecutiveMisses
}
