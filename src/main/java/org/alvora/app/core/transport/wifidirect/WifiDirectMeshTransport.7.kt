package org.alvora.app.core.transport.wifidirect

import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportPhase

class WifiDirectMeshTransport(
    private val manager: WifiP2pManager?
) : MeshTransport {
    private var helloVerifiedCurrentGroup = false
    private var ownsCurrentGroup = false
    private var runScope: CoroutineScope? = null
    private var p2pChannel: WifiP2pManager.Channel? = null
    private var linkHub: TcpLinkHub? = null
    private var groupFormed = false
    private var localIsGroupOwner = false
    private var tearingDown = false
    private var connectingPeerId: String? = null
    private lateinit var phase: MeshTransportPhase
    private lateinit var detail: String
    private var operatingFrequencyMhz = 0
    private var groupPeerVerificationAttempts = 0
    private var currentGroupAllowedPeerIds: Set<String> = emptySet()
    private var currentGroupAcceptedAddresses: Set<String> = emptySet()
    private var setupGeneration = 0L
    private var groupStateGeneration = 0L
    private var connectionInfoRequestSequence = 0L
    private var activeGroupInfoRequestId = 0L
    private var activeConnectionInfoRequestId = 0L
    private val groupInfoGate = CoalescedRefreshGate()
    private var pendingGroupLossConfirmation = false
    private var groupInfoCallbackTimeoutJob: Job? = null
    private var groupInfoRetryJob: Job? = null
    private var groupLossConfirmationJob: Job? = null
    private val connectionInfoGate = CoalescedRefreshGate()
    private var pendingConnectionLossConfirmation = false
    private var connectionInfoCallbackCount = 0
    private var connectionInfoCallbackTimeoutJob: Job? = null
    private var connectionInfoRetryJob: Job? = null
    private var connectionLossConfirmationJob: Job? = null

    /**
     * Ownership and the allowed peer and address sets are cleared before halting, so any callback
     * still in flight fails the ownsCurrentGroup checks and is dropped.
     */
    private fun rejectForeignP2pGroup(reason: String) {
        groupPeerVerificationAttempts = 0
        ownsCurrentGroup = false
        helloVerifiedCurrentGroup = false
        currentGroupAllowedPeerIds = emptySet()
        currentGroupAcceptedAddresses = emptySet()
        logTransport(
            event = "foreign_group_rejected",
            detail = reason
        )
        haltWithError(
            code = "FOREIGN_P2P_GROUP",
            failureDetail = reason
        )
    }

    private fun scheduleGroupLossConfirmation(runId: Long) {
        // At most one confirmation is pending. Later loss reports while it waits are absorbed.
        if (groupLossConfirmationJob?.isActive == true) return
        groupLossConfirmationJob = runScope?.launch {
            delay(1500L)
            groupLossConfirmationJob = null
            // The group is re-queried after 1.5 s only if the run is unchanged and some evidence
            // of a group remains. A missing group with no evidence needs no confirmation.
            if (isActiveRun(runId) && hasGroupEvidence() && !tearingDown) {
                requestGroupInfo(
                    runId = runId,
                    confirmingGroupLoss = true
                )
            }
        }
    }

    private fun hasGroupEvidence(): Boolean {
        // Any one of these counts as evidence. A nonzero frequency alone is enough, even before
        // groupFormed is set.
        return groupFormed || ownsCurrentGroup || operatingFrequencyMhz != 0
    }

    private fun requestConnectionInfo(
        runId: Long,
        confirmingGroupLoss: Boolean = false
    ) {
        val p2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val callbackSetupGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, callbackSetupGeneration) || !ownsCurrentGroup) return
        // While a query is outstanding, a new request only sets a flag. A confirming request is
        // OR-ed into the pending flag so the single follow-up query still counts as a loss
        // confirmation.
        if (!connectionInfoGate.request()) {
            pendingConnectionLossConfirmation = pendingConnectionLossConfirmation || confirmingGroupLoss
            return
        }
        connectionInfoRequestSequence = nextSequence(connectionInfoRequestSequence)
        val requestId = connectionInfoRequestSequence
        // The token records the setup generation, the group generation and this request's
        // sequence. A reply is handled only if all three still match, so replies from an earlier
        // setup, group or query are ignored.
        val callbackToken = WifiDirectRecoveryToken(
            setupGeneration = callbackSetupGeneration,
            groupGeneration = groupStateGeneration,
            requestSequence = requestId
        )
        activeConnectionInfoRequestId = requestId
        connectionInfoCallbackTimeoutJob?.cancel()
        // If the platform never calls back within 2.5 s, this frees the gate. Otherwise every
        // later request would be coalesced and never sent.
        connectionInfoCallbackTimeoutJob = runScope?.launch {
            delay(2500L)
            if (isCurrentConnectionInfoRequest(runId, channel, callbackToken)) {
                val rerun = clearConnectionInfoRequest(requestId)
                val rerunConfirmingGroupLoss = pendingConnectionLossConfirmation
                pendingConnectionLossConfirmation = false
                logTransport("connection_info_callback_timeout")
                // A request coalesced while waiting runs at once with its own confirming flag.
                // With none pending, a delayed retry keeps this request's flag.
                if (rerun) {
                    requestConnectionInfo(runId, rerunConfirmingGroupLoss)
                } else {
                    scheduleConnectionInfoQueryRetry(
                        runId = runId,
                        expectedGroupGeneration = callbackToken.groupGeneration,
                        confirmingGroupLoss = confirmingGroupLoss
                    )
                }
            }
        }
        try {
            p2pManager.requestConnectionInfo(channel) { info ->
                postForRun(runId) {
                    if (isCurrentConnectionInfoRequest(runId, channel, callbackToken)) {
                        val rerun = clearConnectionInfoRequest(requestId)
                        val rerunConfirmingGroupLoss = pendingConnectionLossConfirmation
                        pendingConnectionLossConfirmation = false
                        connectionInfoCallbackCount++
                        logTransport("connection_info_callback", "formed=${info?.groupFormed == true}")
                        onConnectionInfo(runId, info, confirmingGroupLoss)
                        // The follow-up query is skipped once the run ended or teardown began,
                        // because the reply above may have started a teardown.
                        if (rerun && isActiveRun(runId) && !tearingDown) {
                            requestConnectionInfo(runId, rerunConfirmingGroupLoss)
                        }
                    } else {
                        logTransport("stale_connection_info_ignored")
                    }
                }
            }
        } catch (failure: SecurityException) {
            clearConnectionInfoRequest(requestId)
            pendingConnectionLossConfirmation = false
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(failure)}")
        } catch (failure: RuntimeException) {
            val rerun = clearConnectionInfoRequest(requestId)
            val rerunConfirmingGroupLoss = pendingConnectionLossConfirmation
            pendingConnectionLossConfirmation = false
            logTransport("connection_info_request_failed", safeMessage(failure))
            if (rerun) {
                requestConnectionInfo(runId, rerunConfirmingGroupLoss)
            } else {
                scheduleConnectionInfoQueryRetry(
                    runId = runId,
                    expectedGroupGeneration = callbackToken.groupGeneration,
                    confirmingGroupLoss = confirmingGroupLoss
                )
            }
        }
    }

    private fun onConnectionInfo(
        runId: Long,
        info: WifiP2pInfo?,
        confirmingGroupLoss: Boolean = false
    ) {
        if (!isActiveRun(runId) || !ownsCurrentGroup) return
        // A single "not formed" reply may be transient. The first report schedules a confirming
        // query, and the policy decides whether the confirmed report tears the group down.
        if (info == null || !info.groupFormed) {
            if (groupFormed && !tearingDown) {
                logTransport(
                    event = if (confirmingGroupLoss) {
                        "connection_not_formed_confirmed"
                    } else {
                        "connection_not_formed_transient"
                    },
                    detail = "infoNull=${info == null}"
                )
                if (
                    WifiDirectRecoveryPolicy.shouldTearDownAfterLossObservation(
                        groupFormed = groupFormed,
                        confirming = confirmingGroupLoss
                    )
                ) {
                    connectionLossConfirmationJob = null
                    teardownGroupAndRestart(
                        runId = runId,
                        reason = "P2P connection no longer formed",
                        applyBackoff = true
                    )
                } else {
                    scheduleConnectionLossConfirmation(runId)
                }
            } else if (!tearingDown && connectingPeerId != null) {
                scheduleConnectionInfoQueryRetry(
                    runId = runId,
                    expectedGroupGeneration = groupStateGeneration,
                    confirmingGroupLoss = false
                )
            }
            return
        }
        connectionLossConfirmationJob?.cancel()
        connectionLossConfirmationJob = null
        // A formed group on a rejected band opens no link. Group info is queried again to settle
        // the band first.
        if (WifiDirectRecoveryPolicy.bandDecision(operatingFrequencyMhz) ==
            WifiDirectBandDecision.REJECT_OUT_OF_BAND
        ) {
            requestGroupInfo(
                runId = runId,
                confirmingGroupLoss = false
            )
            return
        }
        // Repeated "formed" replies must not open a second TCP link on a group that already has
        // one.
        if (groupFormed && linkHub != null) return
        invalidateConnectAttempt(clearPeer = false)
        groupFormed = true
        localIsGroupOwner = info.isGroupOwner
        tearingDown = false
        phase = MeshTransportPhase.GROUP_FORMED
        // An operating frequency of 0 means the platform reported none.
        val bandDetail = if (operatingFrequencyMhz > 0) {
            "Verified 2.4 GHz group"
        } else {
            "Wi-Fi Direct group formed; Android did not report frequency"
        }
        detail = if (localIsGroupOwner) "$bandDetail; opening TCP server" else "$bandDetail; connecting to group owner"
        publishSnapshot()
        startTcpLink(runId, info.groupOwnerAddress)
    }

    private fun scheduleConnectionLossConfirmation(runId: Long) {
        if (connectionLossConfirmationJob?.isActive == true) return
        connectionLossConfirmationJob = runScope?.launch {
            delay(1500L)
            connectionLossConfirmationJob = null
            if (isActiveRun(runId) && groupFormed && !tearingDown) {
                requestConnectionInfo(
                    runId = runId,
                    confirmingGroupLoss = true
                )
            }
        }
    }

    private fun isCurrentGroupInfoRequest(
        runId: Long,
        channel: WifiP2pManager.Channel,
        callbackToken: WifiDirectRecoveryToken
    ): Boolean {
        return isActiveSetup(
            runId = runId,
            expectedChannel = channel,
            expectedSetupGeneration = callbackToken.setupGeneration
        ) && WifiDirectRecoveryPolicy.isCurrentCallback(
            token = callbackToken,
            activeSetupGeneration = setupGeneration,
            activeGroupGeneration = groupStateGeneration,
            activeRequestSequence = activeGroupInfoRequestId
        )
    }

    private fun isCurrentConnectionInfoRequest(
        runId: Long,
        channel: WifiP2pManager.Channel,
        callbackToken: WifiDirectRecoveryToken
    ): Boolean {
        return isActiveSetup(
            runId = runId,
            expectedChannel = channel,
            expectedSetupGeneration = callbackToken.setupGeneration
        ) && WifiDirectRecoveryPolicy.isCurrentCallback(
            token = callbackToken,
            activeSetupGeneration = setupGeneration,
            activeGroupGeneration = groupStateGeneration,
            activeRequestSequence = activeConnectionInfoRequestId
        )
    }

    /**
     * Returns false when this request was already cleared, for example by the timeout, so a late
     * duplicate starts nothing. Otherwise it returns the gate's completion result, which callers
     * use to decide whether a coalesced follow-up query runs.
     */
    private fun clearGroupInfoRequest(requestId: Long): Boolean {
        if (activeGroupInfoRequestId != requestId) return false
        groupInfoCallbackTimeoutJob?.cancel()
        groupInfoCallbackTimeoutJob = null
        activeGroupInfoRequestId = 0L
        return groupInfoGate.complete()
    }

    private fun clearConnectionInfoRequest(requestId: Long): Boolean {
        if (activeConnectionInfoRequestId != requestId) return false
        connectionInfoCallbackTimeoutJob?.cancel()
        connectionInfoCallbackTimeoutJob = null
        activeConnectionInfoRequestId = 0L
        return connectionInfoGate.complete()
    }

    /**
     * Zeroing the active request ids makes in-flight replies fail the currency checks. Resetting
     * the gates keeps a later request from being coalesced behind one that will never complete.
     */
    private fun cancelOutstandingInfoRequests() {
        groupInfoCallbackTimeoutJob?.cancel()
        groupInfoCallbackTimeoutJob = null
        connectionInfoCallbackTimeoutJob?.cancel()
        connectionInfoCallbackTimeoutJob = null
        groupInfoRetryJob?.cancel()
        groupInfoRetryJob = null
        connectionInfoRetryJob?.cancel()
        connectionInfoRetryJob = null
        activeGroupInfoRequestId = 0L
        activeConnectionInfoRequestId = 0L
        groupInfoGate.reset()
        connectionInfoGate.reset()
        pendingGroupLossConfirmation = false
        pendingConnectionLossConfirmation = false
    }
}
