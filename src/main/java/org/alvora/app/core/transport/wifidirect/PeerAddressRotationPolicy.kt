/*
 * Checks rules in a fixed order: an unchanged address refreshes, and a changed one is rejected
 * while a link or connect attempt exists. Otherwise it rotates, unless the old sighting is from
 * this discovery epoch and still fresh.
 */
package org.alvora.app.core.transport.wifidirect

object PeerAddressRotationPolicy {

    fun decide(
        addressChanged: Boolean,
        hasCurrentLogicalLink: Boolean,
        hasConnectAttempt: Boolean,
        previousObservationEpoch: Long,
        currentDiscoveryEpoch: Long,
        previousSeenMillis: Long,
        nowMillis: Long,
        freshnessMillis: Long,
    ): PeerAddressChangeDecision {
        require(currentDiscoveryEpoch > 0L && freshnessMillis > 0L)
        if (!addressChanged) return PeerAddressChangeDecision.REFRESH
        if (hasCurrentLogicalLink || hasConnectAttempt) {
            return PeerAddressChangeDecision.REJECT_IN_USE
        }
        // Clamped so a previous timestamp later than now counts as age 0, which makes it fresh.
        val ageMillis = (nowMillis - previousSeenMillis).coerceAtLeast(0L)
        val concurrentlyFresh = previousObservationEpoch == currentDiscoveryEpoch &&
            ageMillis <= freshnessMillis
        return if (concurrentlyFresh) {
            PeerAddressChangeDecision.REJECT_CONCURRENT_FRESH
        } else {
            PeerAddressChangeDecision.ROTATE
        }
    }
}
