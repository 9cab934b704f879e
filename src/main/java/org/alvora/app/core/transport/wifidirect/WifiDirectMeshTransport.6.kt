package org.alvora.app.core.transport.wifidirect

import android.net.wifi.p2p.WifiP2pGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent

class WifiDirectMeshTransport : MeshTransport {
    private val peers: LinkedHashMap<String, PeerRuntime> = LinkedHashMap()

    // The peer with which this device is currently attempting to form a P2P group.
    private var connectingPeerId: String? = null
    private var connectingPeerAddress: String? = null

    // Android may briefly report no group membership while a connection is settling.
    // This counter bounds the number of delayed group queries for each connect request.
    private var groupPeerVerificationAttempts: Int = 0
    private var groupStateGeneration: Long = 0L
    private var tearingDown = false
    private var currentGroupPeerAddress: String? = null
    private var currentGroupOwnerPeerId: String? = null
    private var currentGroupAllowedPeerIds: Set<String> = emptySet()
    private var currentGroupAcceptedAddresses: Set<String> = emptySet()
    private var ownsCurrentGroup: Boolean = false
    private var waitingForSystemConsent: Boolean = false
    private var operatingFrequencyMhz: Int = 0
    private var frequencyVerificationAttempts: Int = 0
    private var runScope: CoroutineScope? = null
    private var detail: String? = null
    private var helloVerifiedCurrentGroup: Boolean = false
    private var linkHub: TcpLinkHub? = null
    private var groupInfoRetryJob: Job? = null
    private var groupLossConfirmationJob: Job? = null

    companion object {
        private const val MAX_GROUP_PEER_VERIFICATION_ATTEMPTS: Int = 8
        private const val GROUP_PEER_VERIFICATION_RETRY_DELAY_MS: Long = 500L
        private const val MAX_FREQUENCY_VERIFICATION_ATTEMPTS: Int = 6
        private const val FREQUENCY_VERIFICATION_RETRY_DELAY_MS: Long = 350L
    }

    /**
     * Handles a group-info reply: checks which remote devices are authenticated
     * AlvoRa peers, retries while verification or the frequency report is
     * pending, and tears the group down when the band is unusable.
     */
    private fun onGroupInfo(
        runId: Long,
        group: WifiP2pGroup?,
        confirmingGroupLoss: Boolean
    ) {
        // Replies from an earlier run or during teardown are ignored.
        if (!isActiveRun(runId) || tearingDown) return
        if (group == null) {
            val missingGroupNeedsConfirmation = hasGroupEvidence()
            if (missingGroupNeedsConfirmation) {
                logTransport(
                    if (confirmingGroupLoss) "group_missing_confirmed" else "group_missing_transient",
                )
                // The first missing report schedules a confirmation query. Teardown happens only
                // when the policy accepts this observation as the confirming one.
                if (
                    WifiDirectRecoveryPolicy.shouldTearDownAfterLossObservation(
                        hasGroupEvidence = missingGroupNeedsConfirmation,
                        confirmingGroupLoss = confirmingGroupLoss,
                    )
                ) {
                    groupLossConfirmationJob = null
                    teardownGroupAndRestart(runId, "P2P group disconnected", applyBackoff = true)
                } else {
                    scheduleGroupLossConfirmation(runId)
                }
                return
            }
            // Without earlier group evidence a missing group is not a disconnect.
            // Retain the connecting claim and only query again.
            currentGroupPeerAddress = null
            currentGroupOwnerPeerId = null
            ownsCurrentGroup = false
            helloVerifiedCurrentGroup = false
            operatingFrequencyMhz = 0
            frequencyVerificationAttempts = 0
            groupPeerVerificationAttempts = 0
            currentGroupAllowedPeerIds = emptySet()
            currentGroupAcceptedAddresses = emptySet()
            // Retry only while a connect request is pending. Otherwise wait for the next group
            // event.
            if (connectingPeerId != null) scheduleGroupInfoQueryRetry(runId, groupStateGeneration, false)
            return
        }
        // A present group ends any pending loss confirmation and any wait for the user's consent
        // dialog.
        groupLossConfirmationJob?.cancel()
        groupLossConfirmationJob = null
        waitingForSystemConsent = false
        logTransport("group_present", "reportedFrequencyMhz=${group.frequency}")
        // These values are read before any group field below is overwritten.
        val fallbackIntentPeerId = connectingPeerId
        val alreadyHelloVerified = helloVerifiedCurrentGroup
        val requestedPeerAddress = connectingPeerAddress
            ?: fallbackIntentPeerId?.let { peers[it]?.peer?.deviceAddress }

        // A group owner sees only its clients and a client sees only the owner. Addresses are
        // trimmed and lowercased, and blank ones are dropped.
        val remoteAddresses = if (group.isGroupOwner) {
            group.clientList.orEmpty().mapNotNull { it.deviceAddress?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }
        } else {
            listOfNotNull(group.owner?.deviceAddress?.trim()?.lowercase()?.takeIf { it.isNotEmpty() })
        }

        val authenticatedByAddress = remoteAddresses.associateWith { address ->
            peerIdForAddress(address)
        }

        val requestedTargetPresent = requestedPeerAddress != null && remoteAddresses.any {
            it.equals(requestedPeerAddress, ignoreCase = true)
        }
        val authenticatedMemberIds =
            authenticatedByAddress.values.filterNotNull().toSet()
        val authenticatedAllowedPeerIds = authenticatedMemberIds.toMutableSet()
        // The requested target counts as allowed when its address is present, even if that address
        // does not yet map to an authenticated peer id.
        if (requestedTargetPresent && fallbackIntentPeerId != null) {
            authenticatedAllowedPeerIds += fallbackIntentPeerId
        }
        // Unrelated means the address maps to no peer id and is not the address this device asked
        // to connect to.
        val unrelatedRemoteAddresses = authenticatedByAddress
            .filter { (address, peerId) ->
                peerId == null && !address.equals(requestedPeerAddress, ignoreCase = true)
            }
            .keys

        // Once the exact group has passed HELLO validation, any membership
        // change is another group and must never widen the active allowlist.
        if (
            alreadyHelloVerified &&
            currentGroupAcceptedAddresses.isNotEmpty() &&
            remoteAddresses.any { it !in currentGroupAcceptedAddresses }
        ) {
            rejectForeignP2pGroup("Ignored a changed Wi-Fi Direct group containing an unauthenticated device")
            return
        }

        if (!
            WifiDirectRecoveryPolicy.isAuthenticatedGroup(
                alreadyVerifiedLinkActive = alreadyHelloVerified,
                authenticatedMemberPresent = authenticatedMemberIds.isNotEmpty(),
                requestedTargetPresent = requestedTargetPresent,
            )
        ) {
            // Because && binds tighter than ||, this rejects at once when no connect request is
            // pending and the group already has remote members, or when the retry budget is spent.
            // With no pending request and no members, it keeps retrying: 8 attempts at 500 ms is
            // about 4 s.
            if (fallbackIntentPeerId == null && remoteAddresses.isNotEmpty() ||
                groupPeerVerificationAttempts >= MAX_GROUP_PEER_VERIFICATION_ATTEMPTS
            ) {
                rejectForeignP2pGroup("Ignored a Wi-Fi Direct group with no authenticated AlvoRa member")
                return
            }

            groupPeerVerificationAttempts += 1
            detail = "Waiting for the P2P group to report the authenticated AlvoRa peer"
            logTransport(
                "group_peer_verification_wait",
                "attempt=$groupPeerVerificationAttempts/$MAX_GROUP_PEER_VERIFICATION_ATTEMPTS",
                fallbackIntentPeerId,
            )
            publishSnapshot()
            groupInfoRetryJob?.cancel()
            groupInfoRetryJob = runScope?.launch {
                delay(GROUP_PEER_VERIFICATION_RETRY_DELAY_MS)
                // The run may have ended or begun teardown during the delay, so check again before
                // querying.
                if (isActiveRun(runId) && !tearingDown) {
                    requestGroupInfo(runId)
                }
            }
            return
        }

        // A group becomes current only after a matching HELLO accepts a peer.
        // Unknown group members are untrusted transport-layer peers.
        if (!alreadyHelloVerified && unrelatedRemoteAddresses.isNotEmpty()) {
            rejectForeignP2pGroup("Ignored a Wi-Fi Direct group containing an unauthenticated device")
            return
        }
        // Reset so the next connect request gets the full verification budget.
        groupPeerVerificationAttempts = 0
        ownsCurrentGroup = true
        // The allowlist and accepted addresses are fixed when the group is first accepted. Later
        // reports for a HELLO-verified group never widen them.
        if (!alreadyHelloVerified) {
            currentGroupAllowedPeerIds = authenticatedAllowedPeerIds
            currentGroupAcceptedAddresses = remoteAddresses.toSet()
        }
        // Prefer an address whose peer id is allowed. Fall back to the requested address only when
        // the group actually contains it.
        currentGroupPeerAddress = authenticatedByAddress.entries
            .firstOrNull { (_, peerId) -> peerId in currentGroupAllowedPeerIds }
            ?.key
            ?: requestedPeerAddress?.takeIf { requestedTargetPresent }

        val ownerPeerId = peerIdForAddress(group.owner?.deviceAddress)
        currentGroupOwnerPeerId = when {
            // As group owner, the owner address is this device, so the previously known owner peer
            // is kept.
            group.isGroupOwner -> currentGroupOwnerPeerId
            ownerPeerId != null -> ownerPeerId
            fallbackIntentPeerId == null || !requestedTargetPresent ->
                currentGroupOwnerPeerId
            else -> fallbackIntentPeerId
        }
        if (alreadyHelloVerified && authenticatedMemberIds.isEmpty()) {
            logTransport("group_ownership_retained", "authenticatedLinkAlreadyActive=true")
        }

        val previousFrequencyMhz = operatingFrequencyMhz
        operatingFrequencyMhz = WifiDirectRecoveryPolicy.retainVerifiedFrequency(
            previousFrequencyMhz = operatingFrequencyMhz,
            reportedFrequencyMhz = group.frequency,
        )
        // Log when an earlier verified frequency is kept instead of a differing report.
        if (
            previousFrequencyMhz != 0 &&
            operatingFrequencyMhz == previousFrequencyMhz &&
            group.frequency != previousFrequencyMhz
        ) {
            logTransport(
                "group_frequency_retained",
                "verifiedMhz=$previousFrequencyMhz reportedMhz=${group.frequency}",
            )
        }

        // Android may expose the validated P2P group with a membership list but
        // a temporarily unknown frequency. Allow a short bounded wait for the
        // frequency instead of converting this valid attachment state into a
        // fatal setup error.
        if (operatingFrequencyMhz <= 0 && frequencyVerificationAttempts < MAX_FREQUENCY_VERIFICATION_ATTEMPTS) {
            frequencyVerificationAttempts += 1
            detail = "Waiting for Android to report the P2P operating frequency"
            publishSnapshot()
            groupInfoRetryJob?.cancel()
            groupInfoRetryJob = runScope?.launch {
                delay(FREQUENCY_VERIFICATION_RETRY_DELAY_MS)
                if (isActiveRun(runId)) requestGroupInfo(runId)
            }
            return
        }
        // Reset so a later group report gets the full frequency retry budget.
        frequencyVerificationAttempts = 0
        // With no frequency and active links, stop here without requesting connection info.
        if (operatingFrequencyMhz <= 0 && linkHub?.linkedPeers()?.isNotEmpty() == true) {
            // A missing frequency report must not tear down a session that
            // already has active links.
            logTransport("group_frequency_unknown_while_linked", "keepingActiveLink=true")
            return
        }

        // An out-of-band group is torn down with backoff. An unknown frequency continues with a
        // recoverable warning.
        if (WifiDirectRecoveryPolicy.bandDecision(operatingFrequencyMhz) == WifiDirectBandDecision.REJECT_OUT_OF_BAND) {
            val rejectDetail = "Rejected P2P group at $operatingFrequencyMhz MHz; 2.4 GHz is required"
            logTransport("group_frequency_rejected", rejectDetail)
            emitNonCritical(
                MeshTransportEvent.Error(
                    reasonCode = "P2P_BAND_MISMATCH",
                    detail = rejectDetail,
                    recoverable = true,
                ),
            )
            teardownGroupAndRestart(runId, rejectDetail, applyBackoff = true)
            return
        }
        if (WifiDirectRecoveryPolicy.bandDecision(operatingFrequencyMhz) == WifiDirectBandDecision.UNKNOWN_ALLOW) {
            val warningDetail = "Android did not report the group frequency; continuing the requested 2.4 GHz link"
            logTransport("group_frequency_unreported")
            emitNonCritical(
                MeshTransportEvent.Error(
                    reasonCode = "P2P_FREQUENCY_UNREPORTED",
                    detail = warningDetail,
                    recoverable = true,
                ),
            )
        }

        // Reached only after membership is accepted and the band is not rejected.
        requestConnectionInfo(runId)
    }

}
