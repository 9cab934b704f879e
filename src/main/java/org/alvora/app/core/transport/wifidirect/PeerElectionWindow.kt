/*
 * Holds the start time of one election episode and passes it to PeerElection.eligibleAtMillis as
 * firstSeenMillis, so moving the epoch with restart delays when a passive peer may connect.
 */
package org.alvora.app.core.transport.wifidirect

/**
 * Passive fallback clock for one mutual discovery episode.
 *
 * The epoch only moves when [restart] is called.
 */
class PeerElectionWindow(firstSeenMillis: Long) {
    var epochMillis: Long = requireValidEpoch(firstSeenMillis)
        private set

    fun eligibleAtMillis(
        localPeerId: String,
        remotePeerId: String,
        passiveFallbackMillis: Long,
    ): Long = PeerElection.eligibleAtMillis(
        localPeerId = localPeerId,
        remotePeerId = remotePeerId,
        firstSeenMillis = epochMillis,
        passiveFallbackMillis = passiveFallbackMillis,
    )

    /**
     * A negative time throws before assignment, leaving the old epoch unchanged.
     */
    fun restart(nowMillis: Long) {
        epochMillis = requireValidEpoch(nowMillis)
    }

    private companion object {
        private fun requireValidEpoch(value: Long): Long {
            require(value >= 0L) { "election epoch must not be negative" }
            return value
        }
    }
}
