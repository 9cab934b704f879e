package org.alvora.app.core.mesh

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.comparisons.minOf
import org.alvora.app.core.security.SessionKeyMaterial
import org.alvora.app.core.transport.TransportStartResult

class MeshEngine(
    private val persistence: MeshPersistence,
    private val transportFactory: MeshTransportFactory,
    private val sessionKey: SessionKeyMaterial,
    private val config: MeshEngineConfig,
    private val clock: () -> Long = System::currentTimeMillis,
    ioDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : MeshEngineControl {
    /**
     * Supervisor so one failing job does not cancel the collectors or ticker.
     */
    private val supervisor = SupervisorJob()
    private val scope = CoroutineScope(supervisor + ioDispatcher)

    private var runtime: Runtime? = null
    private var generation = 0L

    private var lastSyncMillis: Long = 0L
    private var lastMaintenanceMillis: Long = 0L
    private var lastGatewayPollMillis: Long = 0L

    private suspend fun handleStart(): MeshEngineStartResult {
        if (runtime != null) {
            return MeshEngineStartResult.AlreadyRunning
        }

        updateState(
            phase = MeshEnginePhase.STARTING,
            running = false,
            activePeerIds = emptySet(),
            staleLinkIds = emptySet(),
            errorMessage = null,
        )
        cancelPeerRecoveryTimers()

        // A factory failure leaves runtime null and the generation unchanged.
        val transport = try {
            transportFactory.create()
        } catch (failure: Throwable) {
            reportFailure(failure, MeshEnginePhase.ERROR)
            return MeshEngineStartResult.Rejected("TRANSPORT_FACTORY", safeMessage(failure))
        }

        // Each start gets a new generation that its collectors and ticker capture, so work left
        // from an earlier runtime ignores events and stops once it is replaced.
        val runGeneration = ++generation
        val eventJob = scope.launch(CoroutineName("AlvoRaTransportEvents")) {
            transport.events.collect { event -> handleTransportEvent(runGeneration, event) }
        }
        val snapshotJob = scope.launch(CoroutineName("AlvoRaTransportState")) {
            transport.snapshot.collect { snapshot ->
                if (runtime?.generation == runGeneration) {
                    updateState(transportSnapshot = snapshot)
                }
            }
        }
        val localRuntime = Runtime(
            generation = runGeneration,
            transport = transport,
            eventJob = eventJob,
            snapshotJob = snapshotJob,
            gatewayJob = SupervisorJob(supervisor),
        )
        // Set before transport.start() so snapshot updates pass the generation check and a
        // repeated start returns AlreadyRunning.
        runtime = localRuntime
        persistence.markAllLinksOffline(sessionKey.incidentNamespace, clock())

        return when (val result = transport.start()) {
            TransportStartResult.Started,
            TransportStartResult.AlreadyRunning -> {
                val now = clock()
                runtime?.tickerJob = startTicker(runGeneration)
                lastSyncMillis = now
                lastMaintenanceMillis = now
                // Zero makes a gateway poll due on the first tick, while sync and maintenance wait
                // a full interval from now.
                lastGatewayPollMillis = 0L
                updateState(
                    phase = MeshEnginePhase.RUNNING,
                    running = true,
                    activePeerIds = emptySet(),
                    staleLinkIds = emptySet(),
                    transportSnapshot = transport.snapshot.value,
                )
                createNodeAnnouncement(now)
                refreshQueueCount(now)
                scheduleGatewayWork(now)
                MeshEngineStartResult.Started
            }

            is TransportStartResult.Rejected -> {
                stopRuntime(MeshEnginePhase.ERROR)
                updateState(
                    errorMessage = "${result.code}: ${result.detail}",
                )
                MeshEngineStartResult.Rejected(result.code, result.detail)
            }
        }
    }

    private fun startTicker(runGeneration: Long): Job? {
        if (!config.periodicWorkEnabled) return null
        // Tick at the shortest of the enabled periodic intervals.
        val tickMillis = minOf(
            config.syncIntervalMillis,
            config.announcementIntervalMillis,
            config.maintenanceIntervalMillis,
            if (config.gatewayEnabled) config.gatewayPollIntervalMillis else Long.MAX_VALUE,
        )
        return scope.launch(CoroutineName("AlvoRaMaintenance")) {
            // Exits when the runtime is stopped or replaced by a newer generation.
            while (isActive && runtime?.generation == runGeneration) {
                val now = clock()
                if (shouldRunMaintenance(now)) {
                    createNodeAnnouncement(now)
                    lastMaintenanceMillis = now
                }
                if (shouldSync(now)) {
                    synchronizeAllPeers(now)
                    lastSyncMillis = now
                }
                if (shouldPollGateways(now)) {
                    pollGateways(now)
                    lastGatewayPollMillis = now
                }
                // The delay follows the work, so ticks drift by its duration; the elapsed-time
                // checks still fire late work.
                delay(tickMillis)
            }
        }
    }

    private fun shouldSync(now: Long): Boolean =
        config.periodicWorkEnabled && now - lastSyncMillis >= config.syncIntervalMillis

    private fun shouldRunMaintenance(now: Long): Boolean {
        if (!config.periodicWorkEnabled) return false
        // Announcement and maintenance share one timestamp, so both run at the shorter interval;
        // with 60000 and 300000 they run every 60000 ms.
        return minOf(config.announcementIntervalMillis, config.maintenanceIntervalMillis).let { now - lastMaintenanceMillis >= it }
    }

    private fun shouldPollGateways(now: Long): Boolean =
        config.periodicWorkEnabled && config.gatewayEnabled && now - lastGatewayPollMillis >= config.gatewayPollIntervalMillis
}
