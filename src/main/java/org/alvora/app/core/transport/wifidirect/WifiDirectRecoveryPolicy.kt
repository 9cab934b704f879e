/*
 * Pure decision rules for Wi-Fi Direct recovery: classifying a reported frequency, matching
 * callbacks to the active setup, and deciding when to re-arm DNS-SD or tear down. Each function
 * takes plain values, so callers keep and pass their own state.
 */
package org.alvora.app.core.transport.wifidirect

internal object WifiDirectRecoveryPolicy {
    fun bandDecision(frequencyMhz: Int): WifiDirectBandDecision =
        when {
            // Zero or negative means no frequency was reported, so the band is allowed rather than
            // rejected.
            frequencyMhz <= 0 -> WifiDirectBandDecision.UNKNOWN_ALLOW
            frequencyMhz in WifiDirectTransportConfig.MINIMUM_24_GHZ_MHZ..WifiDirectTransportConfig.MAXIMUM_24_GHZ_MHZ -> WifiDirectBandDecision.VERIFIED_24_GHZ
            else -> WifiDirectBandDecision.REJECT_OUT_OF_BAND
        }

    /**
     * A callback counts only if all three token fields match the active values; any single
     * mismatch marks it stale.
     */
    fun isCurrentCallback(
        callback: WifiDirectRecoveryToken,
        activeSetupGeneration: Long,
        activeGroupGeneration: Long,
        activeRequestId: Long,
    ): Boolean =
        callback.setupGeneration == activeSetupGeneration &&
            callback.groupGeneration == activeGroupGeneration &&
            callback.requestId == activeRequestId

    fun retainVerifiedFrequency(
        currentFrequencyMhz: Int,
        reportedFrequencyMhz: Int,
    ): Int =
        if (reportedFrequencyMhz <= 0 && currentFrequencyMhz in WifiDirectTransportConfig.MINIMUM_24_GHZ_MHZ..WifiDirectTransportConfig.MAXIMUM_24_GHZ_MHZ) {
            // A missing report keeps an in-range current frequency, while an out-of-range current
            // value returns the report unchanged.
            currentFrequencyMhz
        } else {
            reportedFrequencyMhz
        }

    fun isAuthenticatedGroup(
        alreadyHelloVerified: Boolean,
        hasAuthenticatedMember: Boolean,
        initiatedTargetAddressPresent: Boolean,
    ): Boolean =
        alreadyHelloVerified || hasAuthenticatedMember || initiatedTargetAddressPresent

    fun shouldRearmDnsSd(
        hadGroup: Boolean,
        ownedGroup: Boolean,
        hadLinkedPeer: Boolean,
        recoveryPending: Boolean,
        completedRearmAttempts: Int,
        maximumRearmAttempts: Int,
    ): Boolean {
        require(completedRearmAttempts >= 0)
        require(maximumRearmAttempts > 0)
        val recoveryContext = hadGroup || ownedGroup || hadLinkedPeer || recoveryPending
        // With a maximum of 3, completed attempts 0 to 2 allow re-arming and the third completed
        // attempt stops it.
        return recoveryContext && completedRearmAttempts < maximumRearmAttempts
    }

    fun shouldTearDownAfterLossObservation(
        groupWasFormed: Boolean,
        confirmingObservation: Boolean,
    ): Boolean = groupWasFormed && confirmingObservation
}
