package org.alvora.app.core.transport.wifidirect

/**
 * Pure cross-device role policy for Wi-Fi Direct.
 *
 * Exactly one direction is eligible for an ordinary connect attempt: the
 * peer with the lexicographically smaller logical identity initiates.
 * Equal identities never initiate, and blank values are rejected.
 */
object PeerElection {

    /**
     * Orders by peer id, then by device address as the tie-break.
     */
    val candidateComparator: Comparator<DiscoveredWifiDirectPeer> =
        compareBy<DiscoveredWifiDirectPeer> { it.peerId }.thenBy { it.deviceAddress }

    fun shouldInitiate(localPeerId: String, remotePeerId: String): Boolean {
        require(localPeerId.isNotBlank()) { "localPeerId is required" }
        require(remotePeerId.isNotBlank()) { "remotePeerId is required" }
        // Ordinary string order by UTF-16 code units. Equal ids make neither side initiate, so
        // both wait for the passive fallback.
        return localPeerId != remotePeerId && localPeerId < remotePeerId
    }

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
            // Saturates instead of overflowing. Example: first seen 1000, fallback 5000 gives
            // 6000; near Long.MAX_VALUE the result is Long.MAX_VALUE.
            if (firstSeenMillis <= Long.MAX_VALUE - passiveFallbackMillis) {
                firstSeenMillis + passiveFallbackMillis
            } else {
                Long.MAX_VALUE
            }
        }
    }
}
