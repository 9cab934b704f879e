package org.alvora.app.core.transport.wifidirect

import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase

class WifiDirectMeshTransport(
    private val appContext: Context,
    private val config: WifiDirectTransportConfig = WifiDirectTransportConfig()
) : MeshTransport {
    private val manager: WifiP2pManager? = appContext.getSystemService(WifiP2pManager::class.java)
    private var p2pChannel: WifiP2pManager.Channel? = null
    private var running = false
    private var runScope: CoroutineScope? = null
    private var tearingDown = false

    private var connectingPeerId: String? = null
    private var groupFormed = false

    private var localService: WifiP2pDnsSdServiceInfo? = null
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    private var localServiceRegistered = false
    private var serviceRequestRegistered = false
    private var discoveryStarting = false
    private var dnsSdRearmInProgress = false
    private var discoveryWatchdogJob: Job? = null
    private var initialGroupFailOpenRechecks = 0
    private val serviceEvidenceByAddress = LinkedHashMap<String, DnsSdServiceEvidence>()

    private var setupFailureCount = 0
    private var setupRetryJob: Job? = null
    private lateinit var phase: MeshTransportPhase
    private lateinit var detail: String

    private var setupGeneration = 0L

    /**
     * Checks for a pre-existing P2P group before advertising. A found group halts setup; a null
     * group or a failed query continues into DNS-SD registration.
     */
    private fun inspectExistingGroupThenAdvertise(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        // Captured so callbacks from an earlier setup generation are ignored once setup restarts.
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration)) return

        // The timeout and the group callback race. Whichever runs first sets this flag, and the
        // other then does nothing, so registration is started once per query.
        var callbackSettled = false
        // After 4 s with no answer, setup fails open: advertising starts anyway and a recheck is
        // scheduled.
        val callbackTimeout = runScope?.launch {
            delay(4_000)
            if (!callbackSettled && isActiveSetup(runId, channel, runGeneration)) {
                callbackSettled = true
                val failureDetail = "Wi-Fi Direct group query timed out; continuing discovery"
                logTransport("initial_group_query_timeout", failureDetail)
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "P2P_GROUP_QUERY_TIMEOUT",
                        detail = failureDetail,
                        recoverable = true
                    )
                )
                registerLocalService(runId)
                scheduleInitialGroupFailOpenRecheck(runId, channel, runGeneration)
            }
        }
        try {
            // The callback is posted through postForRun and re-checks the run and generation,
            // because it can arrive after a restart or after the timeout has fired.
            wifiP2pManager.requestGroupInfo(channel) { group ->
                postForRun(runId) {
                    if (callbackSettled || !isActiveSetup(runId, channel, runGeneration)) {
                        return@postForRun
                    }
                    callbackSettled = true
                    callbackTimeout?.cancel()
                    // Any existing group is rejected, including one this device may not own. Setup
                    // stops rather than joining it.
                    if (group != null) {
                        val failure = WifiDirectStartupPolicy.existingGroupFailure()
                        logTransport("foreign_existing_group_rejected")
                        haltWithError(failure.code, failure.detail)
                    } else {
                        // A confirmed empty group restores the full recheck budget for a later
                        // fail-open.
                        initialGroupFailOpenRechecks = 0
                        registerLocalService(runId)
                    }
                }
            }
        } catch (failure: SecurityException) {
            // Settling here stops the pending timeout from also halting or registering.
            callbackSettled = true
            callbackTimeout?.cancel()
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        } catch (failure: RuntimeException) {
            callbackSettled = true
            callbackTimeout?.cancel()
            val failureDetail =
                "Unable to inspect current P2P group; continuing discovery: ${safeMessage(failure)}"
            logTransport("initial_group_query_failed", failureDetail)
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "P2P_GROUP_QUERY_FAILED",
                    detail = failureDetail,
                    recoverable = true
                )
            )
            // A failed query is treated like a timeout: continue discovery and recheck later.
            registerLocalService(runId)
            scheduleInitialGroupFailOpenRecheck(runId, channel, runGeneration)
        }
    }

    /**
     * Re-queries the group after a fail-open so a group that was hidden by the timeout or failure
     * can still be rejected.
     */
    private fun scheduleInitialGroupFailOpenRecheck(
        runId: Long,
        channel: WifiP2pManager.Channel,
        expectedGeneration: Long
    ) {
        // At most 2 rechecks, for example attempt=1/2, then attempt=2/2. The counter resets only
        // when a query returns no group.
        if (initialGroupFailOpenRechecks >= 2) return
        initialGroupFailOpenRechecks += 1
        // The recheck is skipped if a group formed or a connection began meanwhile, because
        // inspecting again would then halt a legitimate group.
        runScope?.launch {
            delay(3_000)
            if (!isActiveSetup(runId, channel, expectedGeneration) ||
                groupFormed ||
                connectingPeerId != null ||
                tearingDown
            ) {
                return@launch
            }
            logTransport(
                "initial_group_query_recheck",
                "attempt=$initialGroupFailOpenRechecks/2"
            )
            inspectExistingGroupThenAdvertise(runId)
        }
    }

    /**
     * First step of the chain: local service, then service request, then discovery. Each step runs
     * only after the previous one succeeds.
     */
    private fun registerLocalService(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val service = localService ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration)) return
        // A registration that survived a retry is not repeated. Setup moves straight to the next
        // step.
        if (localServiceRegistered) {
            registerServiceRequest(runId)
            return
        }

        try {
            wifiP2pManager.addLocalService(
                channel,
                service,
                actionListener(
                    success = {
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            localServiceRegistered = true
                            logTransport("advertisement_registered")
                            registerServiceRequest(runId)
                        }
                    },
                    failure = { reason ->
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            scheduleSetupRetry(
                                runId,
                                "DNS-SD advertisement failed: ${reasonLabel(reason)}"
                            )
                        }
                    }
                )
            )
        } catch (failure: SecurityException) {
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        }
    }

    /**
     * A failure here schedules a full setup retry rather than retrying only this call.
     */
    private fun registerServiceRequest(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val request = serviceRequest ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration)) return
        // An already registered request is not added twice. Setup goes on to discovery.
        if (serviceRequestRegistered) {
            startDiscovery(runId)
            return
        }

        try {
            wifiP2pManager.addServiceRequest(
                channel,
                request,
                actionListener(
                    success = {
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            serviceRequestRegistered = true
                            logTransport("service_request_registered")
                            startDiscovery(runId)
                        }
                    },
                    failure = { reason ->
                        if (isActiveSetup(runId, channel, runGeneration)) {
                            scheduleSetupRetry(
                                runId,
                                "DNS-SD request failed: ${reasonLabel(reason)}"
                            )
                        }
                    }
                )
            )
        } catch (failure: SecurityException) {
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        }
    }

    /**
     * Discovery never starts while a group exists, a peer is connecting, DNS-SD is being re-armed,
     * or another start is in flight.
     */
    private fun startDiscovery(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration) ||
            tearingDown ||
            dnsSdRearmInProgress ||
            groupFormed ||
            connectingPeerId != null ||
            !serviceRequestRegistered ||
            discoveryStarting
        ) {
            return
        }
        // Missing location services is fatal rather than retried, so the check runs before any
        // framework call.
        locationServicesFailure()?.let { failure ->
            haltWithError(failure.code, failure.detail)
            return
        }
        // The old watchdog is dropped here. A successful start schedules a fresh one.
        discoveryWatchdogJob?.cancel()
        discoveryWatchdogJob = null
        // Cleared on every outcome (success, failure, exception) so later starts are not blocked.
        discoveryStarting = true

        try {
            // On success the failure streak and any pending retry are cleared. The phase is left
            // alone if a group or connection appeared while the request was pending.
            wifiP2pManager.discoverServices(
                channel,
                actionListener(
                    success = {
                        if (!isActiveSetup(runId, channel, runGeneration)) return@actionListener
                        discoveryStarting = false
                        if (groupFormed || connectingPeerId != null) return@actionListener
                        setupFailureCount = 0
                        setupRetryJob?.cancel()
                        setupRetryJob = null
                        phase = MeshTransportPhase.DISCOVERING
                        detail = "Advertising and discovering nearby AlvoRa nodes"
                        logTransport("discovery_started")
                        publishSnapshot()
                        scheduleDiscoveryWatchdog(runId)
                        maybeConnectCandidate(runId)
                    },
                    failure = { reason ->
                        if (!isActiveSetup(runId, channel, runGeneration)) {
                            // A stale run's failure must not clear discoveryStarting or schedule a
                            // retry for the current run.
                            return@actionListener
                        }
                        discoveryStarting = false
                        logTransport("discovery_failed", reasonLabel(reason))
                        scheduleSetupRetry(
                            runId,
                            "DNS-SD discovery failed: ${reasonLabel(reason)}"
                        )
                    }
                )
            )
        } catch (failure: SecurityException) {
            discoveryStarting = false
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        } catch (failure: RuntimeException) {
            // Non-permission exceptions are retried like a listener failure.
            discoveryStarting = false
            scheduleSetupRetry(
                runId,
                "DNS-SD discovery failed: ${safeMessage(failure)}"
            )
        }
    }

    /**
     * Periodic health check. Each check re-arms itself, so it repeats every
     * discoveryHealthCheckMillis until a guard stops it.
     */
    private fun scheduleDiscoveryWatchdog(runId: Long) {
        val channel = p2pChannel ?: return
        val runGeneration = setupGeneration
        discoveryWatchdogJob?.cancel()
        discoveryWatchdogJob = runScope?.launch {
            delay(config.discoveryHealthCheckMillis)
            // Cleared before the checks so a later cancel does not target this finished job.
            discoveryWatchdogJob = null
            if (!isActiveSetup(runId, channel, runGeneration) ||
                groupFormed ||
                connectingPeerId != null ||
                tearingDown ||
                dnsSdRearmInProgress
            ) {
                return@launch
            }
            verifyDiscoveryStillRunning(runId)
        }
    }

    private fun verifyDiscoveryStillRunning(runId: Long) {
        val wifiP2pManager = manager ?: return
        val channel = p2pChannel ?: return
        val runGeneration = setupGeneration
        if (!isActiveSetup(runId, channel, runGeneration) ||
            groupFormed ||
            connectingPeerId != null ||
            tearingDown ||
            dnsSdRearmInProgress
        ) {
            return
        }
        // Re-arm the watchdog, then restart discovery if the framework reports it stopped.
        scheduleDiscoveryWatchdog(runId)
        try {
            wifiP2pManager.requestDiscoveryState(channel) { state ->
                postForRun(runId) {
                    if (!isActiveSetup(runId, channel, runGeneration)) return@postForRun
                    if (groupFormed || connectingPeerId != null || tearingDown || dnsSdRearmInProgress) {
                        return@postForRun
                    }
                    // Only an explicit STOPPED state triggers a restart. Other states keep the
                    // already re-armed watchdog.
                    if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                        discoveryWatchdogJob?.cancel()
                        discoveryWatchdogJob = null
                        startDiscovery(runId)
                    }
                }
            }
        } catch (failure: SecurityException) {
            haltWithError(
                "PERMISSION_DENIED",
                "Wi-Fi Direct permission denied: ${safeMessage(failure)}"
            )
        } catch (_: RuntimeException) {
            // The rescheduled watchdog repeats the check later.
        }
    }

    /**
     * Records DNS-SD responses as evidence only. No connection attempt is made here.
     */
    private fun onDnsServiceResponse(
        instanceName: String,
        registrationType: String,
        sourceDevice: WifiP2pDevice?
    ) {
        // A response with no source device cannot be keyed by address, so it is dropped.
        if (!running || sourceDevice == null) return
        val evidence = DnsSdPeerParser.parseServiceEvidence(
            instanceName = instanceName,
            registrationType = registrationType,
            deviceAddress = sourceDevice.deviceAddress,
            config = config
        ) ?: return
        // A later response from the same address replaces the earlier evidence. Insertion order in
        // the map stays that of the first response.
        serviceEvidenceByAddress[evidence.deviceAddress] = evidence
        logTransport("dns_service_tentative", peerId = evidence.peerId)
    }

}
