package org.alvora.app.core.transport.wifidirect

import android.net.MacAddress
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase

class WifiDirectMeshTransport(
    private val config: WifiDirectTransportConfig,
    private val manager: WifiP2pManager?,
) : MeshTransport {
    private var runScope: CoroutineScope? = null
    private var p2pChannel: WifiP2pManager.Channel? = null
    private var tearingDown = false
    private var waitingForSystemConsent = false
    private var discoveryWatchdogJob: Job? = null
    private var connectProgressPollJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var groupInfoCallbackTimeoutJob: Job? = null
    private var setupGeneration = 0L
    private var connectAttemptGeneration = 0L
    private var groupStateGeneration = 0L
    private var groupInfoRequestSequence = 0L
    private var activeGroupInfoRequestId = 0L
    private var pendingGroupLossConfirmation = false
    private val groupInfoGate = CoalescedRefreshGate()

    private lateinit var phase: MeshTransportPhase
    private lateinit var detail: String
    private var groupFormed = false
    private var connectingPeerId: String? = null
    private var connectingPeerAddress: String? = null
    private var connectAttemptCount = 0
    private var groupCallbackCount = 0

    /**
     * Every callback and timer started here captures runId, the setup generation and the attempt
     * generation, and acts only while all of them still match. A late result from an earlier
     * attempt is therefore ignored.
     */
    private fun connectTo(runId: Long, peer: DiscoveredWifiDirectPeer) {
        val p2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val expectedSetupGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, expectedSetupGeneration)) return
        // Only one connect attempt runs at a time, and none starts once a group is formed.
        if (connectingPeerId != null || groupFormed) return

        val wifiConfig = try {
            WifiP2pConfig.Builder()
                .setDeviceAddress(MacAddress.fromString(peer.deviceAddress))
                .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
                .build()
        } catch (_: IllegalArgumentException) {
            // An address that MacAddress rejects fails only this peer, and the next candidate is
            // tried with no connect state changed.
            failPeer(peer.peerId, "Invalid Wi-Fi Direct address")
            maybeConnectCandidate(runId)
            return
        }

        // The discovery watchdog is stopped so it cannot restart discovery while this connection
        // is being set up.
        discoveryWatchdogJob?.cancel()
        discoveryWatchdogJob = null
        // The attempt generation is bumped before the timeout, listeners and polling are created.
        // Anything left over from an earlier attempt then fails its isActiveConnectAttempt check.
        connectAttemptGeneration = nextSequence(connectAttemptGeneration)
        val expectedConnectAttemptGeneration = connectAttemptGeneration
        connectingPeerId = peer.peerId
        connectingPeerAddress = peer.deviceAddress
        connectAttemptCount++
        waitingForSystemConsent = true
        phase = MeshTransportPhase.CONNECTING
        detail = "Connecting to ${peer.peerId}; requesting 2.4 GHz"
        logTransport("connect_started", "attempt=${connectAttemptCount}", peer.peerId)
        publishSnapshot()
        emitNonCritical(MeshTransportEvent.SystemConsentMayBeRequired(peer.peerId))

        connectTimeoutJob?.cancel()
        // If no group forms within connectTimeoutMillis, the peer is failed and the group is torn
        // down and restarted with backoff.
        connectTimeoutJob = runScope?.launch {
            delay(config.connectTimeoutMillis)
            if (
                isActiveConnectAttempt(
                    runId,
                    channel,
                    expectedSetupGeneration,
                    peer.peerId,
                    expectedConnectAttemptGeneration,
                ) && !groupFormed
            ) {
                waitingForSystemConsent = false
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "P2P_CONNECT_TIMEOUT",
                        message = "Wi-Fi Direct connection timed out",
                        recoverable = true,
                    ),
                )
                failPeer(peer.peerId, "Connection timed out")
                logTransport("connect_timeout", peerId = peer.peerId)
                teardownGroupAndRestart(runId, "P2P connection timeout", applyBackoff = true)
            }
        }

        try {
            p2pManager.connect(
                channel,
                wifiConfig,
                actionListener(
                    success = {
                        if (!isActiveConnectAttempt(runId, channel, expectedSetupGeneration, peer.peerId, expectedConnectAttemptGeneration)) {
                            return@actionListener
                        }
                        logTransport("connect_request_accepted", peerId = peer.peerId)
                        publishSnapshot()
                    },
                    failure = { reason ->
                        if (!isActiveConnectAttempt(runId, channel, expectedSetupGeneration, peer.peerId, expectedConnectAttemptGeneration)) {
                            return@actionListener
                        }
                        waitingForSystemConsent = false
                        val failureDetail = "Wi-Fi Direct connect failed: ${reasonLabel(reason)}"
                        logTransport("connect_request_failed", failureDetail, peer.peerId)
                        emitNonCritical(MeshTransportEvent.Error("P2P_CONNECT_FAILED", failureDetail, true))
                        failPeer(peer.peerId, failureDetail)
                        teardownGroupAndRestart(runId, failureDetail, applyBackoff = true)
                    },
                ),
            )
            // Polling starts only after connect() returns, so it never starts if the call throws.
            startConnectProgressPolling(
                runId,
                channel,
                expectedSetupGeneration,
                peer.peerId,
                expectedConnectAttemptGeneration,
            )
        } catch (securityException: SecurityException) {
            // A permission failure halts the transport rather than retrying, because a restart
            // would hit the same denial.
            waitingForSystemConsent = false
            invalidateConnectAttempt(clearPeer = true)
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(securityException)}")
        } catch (runtimeException: RuntimeException) {
            waitingForSystemConsent = false
            val failureDetail = "Wi-Fi Direct connect failed: ${safeMessage(runtimeException)}"
            failPeer(peer.peerId, failureDetail)
            teardownGroupAndRestart(runId, failureDetail, applyBackoff = true)
        }
    }

    private fun startConnectProgressPolling(
        runId: Long,
        channel: WifiP2pManager.Channel,
        expectedSetupGeneration: Long,
        peerId: String,
        expectedConnectAttemptGeneration: Long,
    ) {
        connectProgressPollJob?.cancel()
        connectProgressPollJob = runScope?.launch {
            while (
                isActiveConnectAttempt(
                    runId,
                    channel,
                    expectedSetupGeneration,
                    peerId,
                    expectedConnectAttemptGeneration,
                ) && !groupFormed
            ) {
                requestGroupInfo(runId)
                // Group info is polled every 750 ms until the group forms or this attempt is
                // superseded.
                delay(750)
            }
        }
    }

    private fun requestGroupInfo(runId: Long, confirmingGroupLoss: Boolean = false) {
        val p2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val expectedSetupGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, expectedSetupGeneration) || tearingDown) return
        // The gate coalesces overlapping requests. A loss confirmation from a coalesced caller is
        // OR-ed into the pending flag so it survives until the rerun.
        if (!groupInfoGate.request()) {
            // A request is already in flight; keep any pending loss confirmation for the rerun.
            pendingGroupLossConfirmation = pendingGroupLossConfirmation || confirmingGroupLoss
            return
        }
        groupInfoRequestSequence = nextSequence(groupInfoRequestSequence)
        val requestId = groupInfoRequestSequence
        // The token records the setup generation, group generation and request id. A callback or
        // timeout for a replaced request is dropped.
        val callbackToken = WifiDirectRecoveryToken(
            setupGeneration = expectedSetupGeneration,
            groupGeneration = groupStateGeneration,
            requestId = requestId,
        )
        activeGroupInfoRequestId = requestId
        groupInfoCallbackTimeoutJob?.cancel()
        groupInfoCallbackTimeoutJob = runScope?.launch {
            // If no callback arrives within 2.5 s, the gate is released. A coalesced request is
            // then rerun, or a retry is scheduled with this request's confirmingGroupLoss.
            delay(2_500)
            if (isCurrentGroupInfoRequest(runId, channel, callbackToken)) {
                val rerun = clearGroupInfoRequest(requestId)
                val rerunConfirming = pendingGroupLossConfirmation
                pendingGroupLossConfirmation = false
                logTransport("group_info_callback_timeout")
                if (rerun) requestGroupInfo(runId, rerunConfirming) else {
                    scheduleGroupInfoQueryRetry(runId, callbackToken.groupGeneration, confirmingGroupLoss)
                }
            }
        }
        try {
            p2pManager.requestGroupInfo(channel) { group ->
                postForRun(runId) {
                    if (!isCurrentGroupInfoRequest(runId, channel, callbackToken)) {
                        logTransport("stale_group_info_ignored")
                        return@postForRun
                    }
                    // The gate is released and the pending flag taken before onGroupInfo runs. A
                    // request made during onGroupInfo then starts fresh instead of being merged.
                    val rerun = clearGroupInfoRequest(requestId)
                    val rerunConfirming = pendingGroupLossConfirmation
                    pendingGroupLossConfirmation = false
                    groupCallbackCount++
                    logTransport("group_info_callback", "present=${group != null}")
                    // The flag passed is this request's own confirmingGroupLoss. The pending one
                    // belongs to the rerun.
                    onGroupInfo(runId, group, confirmingGroupLoss)
                    // The rerun is skipped if onGroupInfo ended the run or began teardown.
                    if (rerun && isActiveRun(runId) && !tearingDown) requestGroupInfo(runId, rerunConfirming)
                }
            }
        } catch (securityException: SecurityException) {
            // On a permission failure the pending confirmation is dropped and no rerun or retry is
            // made, since the transport halts.
            clearGroupInfoRequest(requestId)
            pendingGroupLossConfirmation = false
            haltWithError("PERMISSION_DENIED", "Wi-Fi Direct permission denied: ${safeMessage(securityException)}")
        } catch (runtimeException: RuntimeException) {
            val rerun = clearGroupInfoRequest(requestId)
            val rerunConfirming = pendingGroupLossConfirmation
            pendingGroupLossConfirmation = false
            logTransport("group_info_request_failed", safeMessage(runtimeException))
            if (rerun) requestGroupInfo(runId, rerunConfirming) else {
                scheduleGroupInfoQueryRetry(runId, callbackToken.groupGeneration, confirmingGroupLoss)
            }
        }
    }

}
