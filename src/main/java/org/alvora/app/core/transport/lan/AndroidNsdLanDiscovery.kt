/*
 * Advertises one local DNS-SD service through Android's NsdManager, and finds, resolves and
 * reports peers of the same service type to a LanDiscovery.Listener. Each start builds a Session
 * that holds a registration handle, a discovery handle and maps of found and resolved services.
 * Every NSD callback is re-run on the main-looper Handler, which is the only place this state
 * changes. On API 34 and later each found service is resolved by its own ServiceInfoCallback
 * tracker; below that, found services go through the LegacyResolveCoordinator queue and
 * resolveService. Generation numbers and tracker tokens let late callbacks from replaced or
 * stopped operations be spotted and ignored. Failures lead to bounded retries and a bounded number
 * of automatic discovery restarts.
 */
package org.alvora.app.core.transport.lan

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.Executor

/**
 * Android NSD implementation of [LanDiscovery].
 *
 * The adapter keeps one lifecycle session per [start]/[stop] pair, forwards all
 * NSD callbacks to its Handler thread, and imposes a timeout around every
 * external-discovery resolve operation on every supported API level.
 */
class AndroidNsdLanDiscovery private constructor(
    private val nsdManager: NsdManager,
    private val mainHandler: Handler,
    private val serviceType: String,
    private val resolveTimeoutMillis: Long,
    private val retryDelayMillis: Long,
    private val discoveryRestartDelayMillis: Long,
    private val maximumResolveAttempts: Int,
    private val maximumAutomaticDiscoveryRestarts: Int,
) : LanDiscovery {
    @JvmOverloads constructor(
        context: Context,
        serviceType: String,
        callbackTimeoutMillis: Long = DEFAULT_RESOLVE_TIMEOUT_MILLIS,
        retryDelayMillis: Long = DEFAULT_RETRY_DELAY_MILLIS,
        discoveryRestartDelayMillis: Long = DEFAULT_DISCOVERY_RESTART_DELAY_MILLIS,
        maximumResolveAttempts: Int = DEFAULT_MAXIMUM_RESOLVE_ATTEMPTS,
        maximumAutomaticDiscoveryRestarts: Int = DEFAULT_MAXIMUM_DISCOVERY_RESTARTS,
    ) : this(
        nsdManager = requireNsdManager(context),
        mainHandler = Handler(Looper.getMainLooper()),
        serviceType = serviceType,
        resolveTimeoutMillis = callbackTimeoutMillis,
        retryDelayMillis = retryDelayMillis,
        discoveryRestartDelayMillis = discoveryRestartDelayMillis,
        maximumResolveAttempts = maximumResolveAttempts,
        maximumAutomaticDiscoveryRestarts = maximumAutomaticDiscoveryRestarts,
    )

    /**
     * Turns the main Handler into the Executor that the API 33 and 34 NsdManager overloads expect,
     * so callbacks given this executor are posted to the main looper.
     */
    private val mainExecutor = Executor { command -> mainHandler.post(command) }
    /**
     * Built with maximumResolveAttempts, the same limit the API 34 tracker path compares
     * trackerAttempt against, so both resolve paths share one budget setting.
     */
    private val legacyResolves = LegacyResolveCoordinator<LanServiceKey>(maximumResolveAttempts)

    init {
        // A blank service type, or one with leading or trailing spaces, is rejected. Like the
        // checks below, this throws IllegalArgumentException while the object is being built.
        require(serviceType.isNotBlank() && serviceType == serviceType.trim()) {
            "serviceType is required and must not have surrounding whitespace"
        }
        // The timeout and the restart delay must be above zero. The retry delay may be zero, and
        // then a failed resolve is retried on the next Handler turn.
        require(resolveTimeoutMillis > 0) { "resolveTimeoutMillis must be positive" }
        require(retryDelayMillis >= 0) { "retryDelayMillis must not be negative" }
        require(discoveryRestartDelayMillis > 0) { "discoveryRestartDelayMillis must be positive" }
        // Zero turns off automatic restarts: canAutomaticallyRestart then compares 0 < 0. Every
        // failure whose recoverable flag comes from that check is then reported as not
        // recoverable.
        require(maximumAutomaticDiscoveryRestarts >= 0) {
            "maximumAutomaticDiscoveryRestarts must not be negative"
        }
    }

    /** All fields below are mutable and are accessed only on [mainHandler]. */
    private var generationSequence = 0L
    /**
     * Separate counter for tracker tokens. Like generationSequence it wraps from Long.MAX_VALUE
     * back to 1, so 0, the starting FoundEntry.trackerToken, is never handed out.
     */
    private var trackerTokenSequence = 0L
    /**
     * Null while stopped. It is replaced on every start and cleared by stopSession, and
     * isCurrentLifecycle checks object identity against this field.
     */
    private var session: Session? = null

    /**
     * The service type check runs on the caller's thread and throws before anything is dispatched.
     * The rest runs on the main looper and tears down any running session before the new one
     * starts.
     */
    override fun start(advertisement: LanAdvertisedService, listener: LanDiscovery.Listener) {
        require(
            LanServiceKey.canonicalServiceType(advertisement.serviceType) ==
                LanServiceKey.canonicalServiceType(serviceType),
        ) {
            "advertisement serviceType does not match this discovery adapter"
        }
        dispatchMain {
            session?.let(::stopSession)
            startSession(advertisement, listener)
        }
    }

    /**
     * Does nothing when no session exists. Otherwise stopSession releases everything and delivers
     * onStopped.
     */
    override fun stop() {
        dispatchMain {
            session?.let(::stopSession)
        }
    }

    /**
     * Manual restart. Setting automaticDiscoveryRestarts to zero gives back the full automatic
     * restart budget. Discovery is then torn down and scheduled to start again after
     * discoveryRestartDelayMillis. Registration keeps running.
     */
    override fun restart() {
        dispatchMain {
            val active = session ?: return@dispatchMain
            active.automaticDiscoveryRestarts = 0
            restartDiscovery(active)
        }
    }

    /**
     * Registration and discovery start independently, so a registration that fails or cannot be
     * built does not stop discovery from starting.
     */
    private fun startSession(advertisement: LanAdvertisedService, listener: LanDiscovery.Listener) {
        checkMainThread()
        // Draws two generations. lifecycleGeneration stays fixed for the session, and
        // discoveryGeneration changes on every restart. For example, with the sequence at 4,
        // lifecycle gets 5 and discovery gets 6. The attribute map is copied, so later changes to
        // the caller's map do not reach the session.
        val active = Session(
            lifecycleGeneration = nextGeneration(),
            advertisement = advertisement.copy(attributes = advertisement.attributes.toMap()),
            listener = listener,
            discoveryGeneration = nextGeneration(),
        )
        session = active
        // Ties the legacy resolve coordinator to this session's discovery generation before any
        // service can be offered to it.
        legacyResolves.reset(active.discoveryGeneration)
        startRegistration(active)
        startDiscovery(active)
    }

    /**
     * Tears down only the current session, and the order matters. Clearing session first makes
     * isCurrentLifecycle false, so any NSD callback from this session's listeners that runs later
     * is dropped or only unregisters.
     */
    private fun stopSession(active: Session) {
        checkMainThread()
        if (session !== active) return
        session = null
        active.restartRunnable?.let(mainHandler::removeCallbacks)
        active.restartRunnable = null
        active.legacyTimeout?.let(mainHandler::removeCallbacks)
        active.legacyTimeout = null
        // The legacy coordinator is reset to a newly drawn generation that belongs to no session.
        legacyResolves.reset(nextGeneration())

        // Cancels every tracker timeout and unregisters each API 34 tracker before the maps are
        // cleared. Unlike restartDiscovery, resolved services are not reported lost here; only
        // onStopped is sent.
        active.found.values.forEach { entry ->
            entry.trackerTimeout?.let(mainHandler::removeCallbacks)
            entry.trackerTimeout = null
            entry.tracker?.unregister()
            entry.tracker = null
        }
        active.found.clear()
        active.resolved.clear()

        // If NSD has not yet confirmed the start, stopDiscovery and stopRegistration only mark the
        // handle. The late onDiscoveryStarted or onServiceRegistered callback then sees
        // stopRequested and makes the stop call itself.
        active.discovery?.let(::stopDiscovery)
        active.discovery = null
        active.registration?.let(::stopRegistration)
        active.registration = null

        // notifyListener does not check the lifecycle, so onStopped still reaches the listener
        // even though session is already null.
        notifyListener(active) { it.onStopped() }
    }

    /**
     * Builds the NsdServiceInfo first. If that throws a RuntimeException, a non-recoverable
     * REGISTRATION failure is reported and no registration handle is created.
     */
    private fun startRegistration(active: Session) {
        checkMainThread()
        val serviceInfo = try {
            advertisedServiceInfo(active.advertisement)
        } catch (_: RuntimeException) {
            notifyFailure(
                active,
                LanDiscoveryOperation.REGISTRATION,
                androidErrorCode = null,
                recoverable = false,
                detail = "The local DNS-SD advertisement is invalid",
            )
            return
        }

        // lateinit lets the anonymous listener refer to the handle that wraps it. The handle is
        // assigned before the register call is made.
        lateinit var handle: RegistrationHandle
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                dispatchMain {
                    // registered is set even for a stale session, because
                    // unregisterRegistrationOnce refuses to call unregisterService until it is
                    // true.
                    handle.registered = true
                    if (!isCurrentLifecycle(active) || handle.stopRequested) {
                        unregisterRegistrationOnce(handle)
                        return@dispatchMain
                    }
                    // Prefers the name NSD reports as registered. A missing or blank name falls
                    // back to the requested instance name.
                    val actualName = serviceInfo.serviceName?.takeIf(String::isNotBlank)
                        ?: active.advertisement.instanceName
                    // handleServiceFound compares against this trimmed, lowercased name to skip
                    // the device's own advertisement. Entries found earlier under the same
                    // canonical instance name are removed, with onServiceLost sent only for those
                    // already resolved.
                    active.ownCanonicalName = actualName.trim().lowercase(Locale.ROOT)
                    val ownKeys = active.found.keys
                        .filter { it.canonicalInstanceName == active.ownCanonicalName }
                    ownKeys.forEach { key -> removeFoundEntry(active, key, notifyLoss = true) }
                    // The listener gets a copy that carries the registered name; the stored
                    // session advertisement is left unchanged.
                    val advertised = active.advertisement.copy(instanceName = actualName)
                    notifyListener(active) { it.onLocalServiceRegistered(advertised) }
                }
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                dispatchMain {
                    // terminal blocks any later unregisterService call for this failed
                    // registration.
                    handle.terminal = true
                    if (!isCurrentLifecycle(active)) return@dispatchMain
                    notifyFailure(
                        active,
                        LanDiscoveryOperation.REGISTRATION,
                        androidErrorCode = errorCode,
                        recoverable = true,
                        detail = "Local DNS-SD registration failed",
                    )
                }
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                dispatchMain {
                    // Counts as unexpected only while this handle is still the session's
                    // registration and no stop was requested. Unregistrations caused by
                    // stopRegistration produce no failure.
                    val expected = isCurrentLifecycle(active) &&
                        active.registration === handle &&
                        !handle.stopRequested
                    handle.terminal = true
                    if (expected) {
                        notifyFailure(
                            active,
                            LanDiscoveryOperation.REGISTRATION,
                            androidErrorCode = null,
                            recoverable = true,
                            detail = "Local DNS-SD advertisement stopped unexpectedly",
                        )
                    }
                }
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                dispatchMain {
                    handle.terminal = true
                    // A failed unregister is reported only if this handle is still the session's
                    // registration.
                    if (!isCurrentLifecycle(active) || active.registration !== handle) return@dispatchMain
                    notifyFailure(
                        active,
                        LanDiscoveryOperation.REGISTRATION,
                        androidErrorCode = errorCode,
                        recoverable = true,
                        detail = "Local DNS-SD unregistration failed",
                    )
                }
            }
        }

        // Stored before the register call, so stopSession can find and stop it even before NSD
        // confirms registration.
        handle = RegistrationHandle(listener)
        active.registration = handle
        try {
            // API 33 and later register with the main executor and with no network set on the
            // service info. Earlier levels use the listener-only overload, and dispatchMain moves
            // those callbacks to the main looper when they arrive on another thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Api33.registerOnAllNetworks(nsdManager, serviceInfo, mainExecutor, listener)
            } else {
                @Suppress("DEPRECATION")
                nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
            }
        } catch (_: SecurityException) {
            // A denied registration will not succeed by retrying, so it is not recoverable. The
            // other runtime failure below is reported as recoverable.
            handle.terminal = true
            notifyFailure(
                active,
                LanDiscoveryOperation.REGISTRATION,
                androidErrorCode = null,
                recoverable = false,
                detail = "Local DNS-SD registration was denied",
            )
        } catch (_: RuntimeException) {
            handle.terminal = true
            notifyFailure(
                active,
                LanDiscoveryOperation.REGISTRATION,
                androidErrorCode = null,
                recoverable = true,
                detail = "Local DNS-SD registration could not start",
            )
        }
    }

    /**
     * If registration is not yet confirmed, only the flag is set, and onServiceRegistered performs
     * the unregister later.
     */
    private fun stopRegistration(handle: RegistrationHandle) {
        handle.stopRequested = true
        if (handle.registered) unregisterRegistrationOnce(handle)
    }

    /**
     * Makes at most one unregisterService call per handle, and none after NSD has reported a final
     * state. A call that throws marks the handle terminal instead of passing the exception on.
     */
    private fun unregisterRegistrationOnce(handle: RegistrationHandle) {
        if (handle.unregisterCalled || handle.terminal || !handle.registered) return
        handle.unregisterCalled = true
        try {
            nsdManager.unregisterService(handle.listener)
        } catch (_: RuntimeException) {
            handle.terminal = true
        }
    }

    /**
     * Each discovery attempt captures the session's current discoveryGeneration. Its callbacks
     * check that value and the handle's identity through isCurrentDiscovery, so callbacks from an
     * attempt replaced by a restart are ignored.
     */
    private fun startDiscovery(active: Session) {
        checkMainThread()
        if (!isCurrentLifecycle(active)) return
        val discoveryGeneration = active.discoveryGeneration

        lateinit var handle: DiscoveryHandle
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                dispatchMain {
                    handle.started = true
                    // A start confirmation for a replaced or stop-requested attempt is answered by
                    // stopping it, so a late-starting discovery does not keep running.
                    if (!isCurrentDiscovery(active, discoveryGeneration, handle) || handle.stopRequested) {
                        stopDiscoveryOnce(handle)
                        return@dispatchMain
                    }
                    notifyListener(active) { it.onDiscoveryStarted(active.advertisement.serviceType) }
                }
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                dispatchMain {
                    if (!isCurrentDiscovery(active, discoveryGeneration, handle)) return@dispatchMain
                    handleServiceFound(active, serviceInfo)
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                dispatchMain {
                    if (!isCurrentDiscovery(active, discoveryGeneration, handle)) return@dispatchMain
                    handleServiceLost(active, serviceInfo)
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {
                dispatchMain {
                    val expected = isCurrentDiscovery(active, discoveryGeneration, handle) &&
                        !handle.stopRequested
                    handle.terminal = true
                    if (expected) {
                        // After an unexpected stop, the failure is recoverable only while restart
                        // budget remains, and only then is a restart scheduled. For example, with
                        // a maximum of 2 and 2 restarts used, it is reported as not recoverable
                        // and discovery stays stopped.
                        val canContinue = canAutomaticallyRestart(active)
                        notifyFailure(
                            active,
                            LanDiscoveryOperation.DISCOVERY,
                            androidErrorCode = null,
                            recoverable = canContinue,
                            detail = "LAN service discovery stopped unexpectedly",
                        )
                        if (canContinue) scheduleAutomaticRestart(active)
                    }
                }
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                dispatchMain {
                    handle.terminal = true
                    if (!isCurrentDiscovery(active, discoveryGeneration, handle)) return@dispatchMain
                    notifyFailure(
                        active,
                        LanDiscoveryOperation.DISCOVERY,
                        androidErrorCode = errorCode,
                        recoverable = canAutomaticallyRestart(active),
                        detail = "LAN service discovery failed to start",
                    )
                    // scheduleAutomaticRestart checks the budget again itself, so this call does
                    // nothing once the budget is spent.
                    scheduleAutomaticRestart(active)
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                dispatchMain {
                    // A failed stop only marks the handle terminal, so stopDiscoveryOnce will not
                    // try again. Nothing is reported.
                    handle.terminal = true
                }
            }
        }

        // Stored before discoverServices is called, so a stop request can find it.
        handle = DiscoveryHandle(discoveryGeneration, listener)
        active.discovery = handle
        try {
            // API 33 and later pass the main executor and no specific Network. Older levels use
            // the overload without an executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Api33.discoverOnAllNetworks(nsdManager, active.advertisement.serviceType, mainExecutor, listener)
            } else {
                @Suppress("DEPRECATION")
                nsdManager.discoverServices(active.advertisement.serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
            }
        } catch (_: SecurityException) {
            // A denied discovery is reported as not recoverable and schedules no restart.
            handle.terminal = true
            notifyFailure(
                active,
                LanDiscoveryOperation.DISCOVERY,
                androidErrorCode = null,
                recoverable = false,
                detail = "LAN service discovery was denied",
            )
        } catch (_: RuntimeException) {
            // A start that fails by throwing uses the restart budget the same way as an
            // asynchronous onStartDiscoveryFailed.
            handle.terminal = true
            notifyFailure(
                active,
                LanDiscoveryOperation.DISCOVERY,
                androidErrorCode = null,
                recoverable = canAutomaticallyRestart(active),
                detail = "LAN service discovery could not start",
            )
            scheduleAutomaticRestart(active)
        }
    }

    /**
     * If discovery has not yet confirmed its start, only the flag is set, and onDiscoveryStarted
     * performs the stop later.
     */
    private fun stopDiscovery(handle: DiscoveryHandle) {
        handle.stopRequested = true
        if (handle.started) stopDiscoveryOnce(handle)
    }

    /**
     * Makes at most one stopServiceDiscovery call per handle, never before onDiscoveryStarted and
     * never after NSD has reported a final state.
     */
    private fun stopDiscoveryOnce(handle: DiscoveryHandle) {
        if (handle.stopCalled || handle.terminal || !handle.started) return
        handle.stopCalled = true
        try {
            nsdManager.stopServiceDiscovery(handle.listener)
        } catch (_: RuntimeException) {
            handle.terminal = true
        }
    }

    /**
     * Ignores services of another canonical type and services with blank names. The device's own
     * name is skipped only once its registration is confirmed. Before that, a matching entry is
     * kept, and onServiceRegistered removes it.
     */
    private fun handleServiceFound(active: Session, serviceInfo: NsdServiceInfo) {
        checkMainThread()
        if (!sameServiceType(serviceInfo.serviceType, active.advertisement.serviceType)) return
        val serviceName = serviceInfo.serviceName?.takeIf(String::isNotBlank) ?: return
        val nameKey = serviceName.trim().lowercase(Locale.ROOT)
        val localName = active.ownCanonicalName
        if (active.registration?.registered == true && nameKey == localName) return

        val serviceType = serviceInfo.serviceType ?: active.advertisement.serviceType
        // The key is built from the reported name, the reported type (or the advertised type when
        // none is reported) and the network from networkOf, which is null below API 33.
        val key = LanServiceKey.from(serviceName, serviceType, networkOf(serviceInfo))
        val existing = active.found[key]
        // A repeated find only refreshes the stored NsdServiceInfo. The entry keeps its tracker,
        // timeout and attempt count.
        if (existing == null) {
            active.found[key] = FoundEntry(key, serviceInfo)
        } else {
            existing.serviceInfo = serviceInfo
        }

        // On API 34 and later, a tracker starts only when the entry has neither a tracker nor a
        // pending timeout. Below 34, the key is offered to the legacy queue and the queue is
        // pumped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val entry = active.found.getValue(key)
            if (entry.tracker == null && entry.trackerTimeout == null) startModernTracker(active, entry)
        } else {
            legacyResolves.offer(key, active.discoveryGeneration)
            pumpLegacyResolve(active)
        }
    }

    /**
     * Removes every key that matches the lost service. Loss is reported only for keys that had
     * been resolved and published.
     */
    private fun handleServiceLost(active: Session, serviceInfo: NsdServiceInfo) {
        matchingKeys(active, serviceInfo).forEach { key ->
            removeFoundEntry(active, key, notifyLoss = true)
        }
    }

    /**
     * Releases the entry's tracker and timeout, drops any queued legacy resolve for the key, and
     * sends onServiceLost only when notifyLoss is set and the key was in resolved.
     */
    private fun removeFoundEntry(
        active: Session,
        key: LanServiceKey,
        notifyLoss: Boolean,
    ) {
        active.found.remove(key)?.let { entry ->
            entry.trackerTimeout?.let(mainHandler::removeCallbacks)
            entry.trackerTimeout = null
            entry.tracker?.unregister()
            entry.tracker = null
        }
        legacyResolves.removePending(key)
        val wasResolved = active.resolved.remove(key) != null
        if (notifyLoss && wasResolved) notifyListener(active) { it.onServiceLost(key) }
    }

    /**
     * Each call counts one attempt and draws a new token. The callbacks capture that token, so
     * once a retry replaces the tracker, callbacks from the old tracker fail isCurrentTracker and
     * are ignored.
     */
    private fun startModernTracker(active: Session, entry: FoundEntry) {
        if (!isCurrentLifecycle(active) || active.found[entry.key] !== entry) return
        entry.trackerAttempt += 1
        val token = nextTrackerToken()
        entry.trackerToken = token
        val discoveryGeneration = active.discoveryGeneration

        val tracker = Api34ServiceTracker(
            manager = nsdManager,
            serviceInfo = entry.serviceInfo,
            executor = mainExecutor,
            onRegistrationFailed = { errorCode ->
                dispatchMain {
                    handleModernTrackerFailure(active, entry, discoveryGeneration, token, errorCode)
                }
            },
            onServiceUpdated = { updated ->
                dispatchMain {
                    handleModernServiceUpdated(active, entry, discoveryGeneration, token, updated)
                }
            },
            onServiceLost = {
                dispatchMain {
                    handleModernServiceTemporarilyLost(active, entry, discoveryGeneration, token)
                }
            },
        )
        // The tracker is attached before start, so a start that throws still passes
        // isCurrentTracker and goes through the normal retry path.
        entry.tracker = tracker
        try {
            tracker.start()
        } catch (_: SecurityException) {
            handleModernTrackerFailure(active, entry, discoveryGeneration, token, errorCode = null)
            return
        } catch (_: RuntimeException) {
            handleModernTrackerFailure(active, entry, discoveryGeneration, token, errorCode = null)
            return
        }

        // If no usable update arrives within resolveTimeoutMillis, the attempt counts as failed.
        // The first usable update cancels this timeout, and it is not set again after that.
        val timeout = Runnable {
            if (isCurrentTracker(active, entry, discoveryGeneration, token)) {
                handleModernTrackerFailure(active, entry, discoveryGeneration, token, errorCode = null)
            }
        }
        entry.trackerTimeout = timeout
        mainHandler.postDelayed(timeout, resolveTimeoutMillis)
    }

    /**
     * Tears down the current tracker and, while attempts remain, retries after retryDelayMillis.
     * With the default of 2 attempts, the first failure (attempt 1, 1 < 2) schedules a retry. The
     * second (attempt 2) uses up the budget and reports a RESOLUTION failure.
     */
    private fun handleModernTrackerFailure(
        active: Session,
        entry: FoundEntry,
        discoveryGeneration: Long,
        trackerToken: Long,
        errorCode: Int?,
    ) {
        if (!isCurrentTracker(active, entry, discoveryGeneration, trackerToken)) return
        entry.trackerTimeout?.let(mainHandler::removeCallbacks)
        entry.trackerTimeout = null
        entry.tracker?.unregister()
        entry.tracker = null

        if (entry.trackerAttempt < maximumResolveAttempts) {
            // The delayed retry checks again that the session, discovery generation and entry are
            // unchanged and that no tracker was started meanwhile, for example by a repeated
            // onServiceFound.
            mainHandler.postDelayed({
                if (
                    isCurrentLifecycle(active) &&
                    active.discoveryGeneration == discoveryGeneration &&
                    active.found[entry.key] === entry &&
                    entry.tracker == null
                ) {
                    startModernTracker(active, entry)
                }
            }, retryDelayMillis)
            return
        }
        onResolutionExhausted(active, errorCode)
    }

    /**
     * An update without a valid port, address, name or type is treated as a failure and uses an
     * attempt. A usable one cancels the timeout, refreshes serviceInfo and is published as found
     * or updated.
     */
    private fun handleModernServiceUpdated(
        active: Session,
        entry: FoundEntry,
        discoveryGeneration: Long,
        trackerToken: Long,
        serviceInfo: NsdServiceInfo,
    ) {
        if (!isCurrentTracker(active, entry, discoveryGeneration, trackerToken)) return
        val resolved = resolvedService(entry.key, serviceInfo)
        if (resolved == null) {
            handleModernTrackerFailure(active, entry, discoveryGeneration, trackerToken, errorCode = null)
            return
        }
        entry.trackerTimeout?.let(mainHandler::removeCallbacks)
        entry.trackerTimeout = null
        entry.serviceInfo = serviceInfo
        publishResolved(active, resolved)
    }

    /**
     * Only the resolved record is withdrawn. The found entry and its tracker stay, so a later
     * update from the same tracker publishes the service again through onServiceFound.
     */
    private fun handleModernServiceTemporarilyLost(
        active: Session,
        entry: FoundEntry,
        discoveryGeneration: Long,
        trackerToken: Long,
    ) {
        if (!isCurrentTracker(active, entry, discoveryGeneration, trackerToken)) return
        if (active.resolved.remove(entry.key) != null) {
            notifyListener(active) { it.onServiceLost(entry.key) }
        }
    }

    /**
     * Drives the pre-API-34 path. It asks the coordinator for the next work item of the current
     * discovery generation and returns when there is none. Work for a key no longer in found is
     * completed and skipped by calling itself again.
     */
    private fun pumpLegacyResolve(active: Session) {
        checkMainThread()
        if (!isCurrentLifecycle(active) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val work = legacyResolves.beginNext(active.discoveryGeneration) ?: return
        val entry = active.found[work.key]
        if (entry == null) {
            legacyResolves.complete(work.generation, work.token)
            pumpLegacyResolve(active)
            return
        }

        // Both callbacks are checked against the active work token, so a late answer for work that
        // timed out or was replaced does nothing.
        val listener = object : NsdManager.ResolveListener {
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                dispatchMain {
                    if (!isCurrentLegacyWork(active, work)) return@dispatchMain
                    val resolved = resolvedService(work.key, serviceInfo)
                    if (resolved == null) {
                        handleLegacyResolveFailure(active, work, errorCode = null)
                        return@dispatchMain
                    }
                    cancelLegacyTimeout(active, work)
                    // Only a Completed result leads to publishing, and the key must still be in
                    // found, because it may have been lost while the resolve was running. The
                    // queue is then pumped for the next key.
                    if (legacyResolves.complete(work.generation, work.token) !is LegacyResolveResult.Completed) {
                        return@dispatchMain
                    }
                    if (active.found.containsKey(work.key)) publishResolved(active, resolved)
                    pumpLegacyResolve(active)
                }
            }

            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                dispatchMain {
                    handleLegacyResolveFailure(active, work, errorCode)
                }
            }
        }

        // The timeout is set before resolveService, so a resolve that never answers still fails
        // after resolveTimeoutMillis. A synchronous throw below takes the same failure path, which
        // cancels the timeout.
        val timeout = Runnable {
            if (isCurrentLegacyWork(active, work)) {
                handleLegacyResolveFailure(active, work, errorCode = null)
            }
        }
        active.legacyTimeout = timeout
        mainHandler.postDelayed(timeout, resolveTimeoutMillis)

        try {
            @Suppress("DEPRECATION")
            nsdManager.resolveService(entry.serviceInfo, listener)
        } catch (_: SecurityException) {
            handleLegacyResolveFailure(active, work, errorCode = null)
        } catch (_: RuntimeException) {
            handleLegacyResolveFailure(active, work, errorCode = null)
        }
    }

    /**
     * Ignores stale work, cancels its timeout and lets the coordinator decide. RetryQueued pumps
     * again after retryDelayMillis, RestartRequired reports exhaustion, and any other result
     * leaves the queue as it is.
     */
    private fun handleLegacyResolveFailure(
        active: Session,
        work: LegacyResolveWork<LanServiceKey>,
        errorCode: Int?,
    ) {
        if (!isCurrentLegacyWork(active, work)) return
        cancelLegacyTimeout(active, work)
        val result = legacyResolves.fail(work.generation, work.token)
        if (result is LegacyResolveResult.RetryQueued) {
            mainHandler.postDelayed({ pumpLegacyResolve(active) }, retryDelayMillis)
        } else if (result is LegacyResolveResult.RestartRequired) {
            onResolutionExhausted(active, errorCode)
        }
    }

    /**
     * The session has one legacy timeout slot. It is cancelled only when the coordinator's active
     * work still carries this token; otherwise the slot belongs to newer work.
     */
    private fun cancelLegacyTimeout(active: Session, work: LegacyResolveWork<LanServiceKey>) {
        val current = legacyResolves.activeWork()
        if (current?.token != work.token) return
        active.legacyTimeout?.let(mainHandler::removeCallbacks)
        active.legacyTimeout = null
    }

    /**
     * Reports a RESOLUTION failure and, if budget remains, restarts discovery. When no restart is
     * possible, the legacy queue is pumped so the remaining keys are still resolved; on API 34 and
     * later that pump returns at once.
     */
    private fun onResolutionExhausted(active: Session, errorCode: Int?) {
        val canContinue = canAutomaticallyRestart(active)
        notifyFailure(
            active,
            LanDiscoveryOperation.RESOLUTION,
            androidErrorCode = errorCode,
            recoverable = canContinue,
            detail = "LAN service resolution exhausted its retry budget",
        )
        if (canContinue) {
            scheduleAutomaticRestart(active)
        } else {
            pumpLegacyResolve(active)
        }
    }

    /**
     * Returns early while a restart is already pending, so failures in that window use only one
     * unit of budget. For example, with a maximum of 2, restarts 1 and 2 go ahead and the next
     * check finds 2 < 2 false.
     */
    private fun scheduleAutomaticRestart(active: Session) {
        if (!isCurrentLifecycle(active) || active.restartRunnable != null) return
        if (!canAutomaticallyRestart(active)) return
        active.automaticDiscoveryRestarts += 1
        restartDiscovery(active)
    }

    /**
     * Reports every resolved service lost, releases trackers and timeouts, and stops the current
     * discovery. A new discoveryGeneration is drawn so callbacks from the old attempt fail
     * isCurrentDiscovery, and discovery starts again after discoveryRestartDelayMillis.
     */
    private fun restartDiscovery(active: Session) {
        checkMainThread()
        if (!isCurrentLifecycle(active)) return
        active.restartRunnable?.let(mainHandler::removeCallbacks)
        active.restartRunnable = null
        active.legacyTimeout?.let(mainHandler::removeCallbacks)
        active.legacyTimeout = null

        // The keys are copied because resolved is cleared before the listener is notified.
        val lostKeys = active.resolved.keys.toList()
        active.found.values.forEach { entry ->
            entry.trackerTimeout?.let(mainHandler::removeCallbacks)
            entry.trackerTimeout = null
            entry.tracker?.unregister()
            entry.tracker = null
        }
        active.found.clear()
        active.resolved.clear()
        lostKeys.forEach { key -> notifyListener(active) { it.onServiceLost(key) } }

        active.discovery?.let(::stopDiscovery)
        active.discovery = null
        active.discoveryGeneration = nextGeneration()
        legacyResolves.reset(active.discoveryGeneration)
        val generation = active.discoveryGeneration
        // A later restart draws a newer generation, so this runnable does nothing if it fires
        // after it has been replaced.
        val runnable = Runnable {
            if (isCurrentLifecycle(active) && active.discoveryGeneration == generation) {
                active.restartRunnable = null
                startDiscovery(active)
            }
        }
        active.restartRunnable = runnable
        mainHandler.postDelayed(runnable, discoveryRestartDelayMillis)
    }

    /**
     * put returns the previous record. No previous record means onServiceFound. A record that
     * differs in key, name, type, port, network, address set or attribute bytes means
     * onServiceUpdated. An identical one sends nothing.
     */
    private fun publishResolved(active: Session, current: LanResolvedService) {
        val previous = active.resolved.put(current.key, current)
        when {
            previous == null -> notifyListener(active) { it.onServiceFound(current) }
            !sameResolvedService(previous, current) -> {
                notifyListener(active) { it.onServiceUpdated(previous, current) }
            }
        }
    }

    /**
     * Returns null for anything unusable, and callers count that as a failed resolve. Examples are
     * port 0, no host address, or a blank name or type.
     */
    private fun resolvedService(
        key: LanServiceKey,
        serviceInfo: NsdServiceInfo,
    ): LanResolvedService? {
        val port = serviceInfo.port
        // Port 0 and values outside 1..LanTransportConfig.MAX_PORT mean the service is not usable.
        if (port !in 1..LanTransportConfig.MAX_PORT) return null
        // API 34 and later read all host addresses; older levels read the single host. Addresses
        // with the same text form are reduced to the first one.
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Api34.hostAddresses(serviceInfo)
        } else {
            @Suppress("DEPRECATION")
            listOfNotNull(serviceInfo.host)
        }.distinctBy { it.hostAddress }
        if (addresses.isEmpty()) return null
        val instanceName = serviceInfo.serviceName?.takeIf(String::isNotBlank) ?: return null
        val type = serviceInfo.serviceType?.takeIf(String::isNotBlank) ?: return null
        // Attribute values are copied, null values become empty arrays, and any exception while
        // reading attributes gives an empty map instead of failing the resolve.
        val attributes = runCatching {
            serviceInfo.attributes.mapValues { (_, value) -> value?.copyOf() ?: ByteArray(0) }
        }.getOrDefault(emptyMap())
        return LanResolvedService(
            key = key,
            instanceName = instanceName,
            serviceType = type,
            port = port,
            addresses = addresses,
            network = networkOf(serviceInfo),
            attributes = attributes,
        )
    }

    /**
     * Builds the registration record from the advertisement. setAttribute throws for keys or
     * values NsdServiceInfo rejects, and startRegistration reports that as an invalid
     * advertisement.
     */
    @Suppress("DEPRECATION")
    private fun advertisedServiceInfo(advertisement: LanAdvertisedService): NsdServiceInfo =
        NsdServiceInfo().apply {
            serviceName = advertisement.instanceName
            serviceType = advertisement.serviceType
            port = advertisement.port
            advertisement.attributes.forEach { (key, value) -> setAttribute(key, value) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33.announceOnAllNetworks(this)
        }

    /**
     * An exact key match wins. Otherwise any found key with the same canonical name and type
     * matches, limited to the same network only when the lost service reports one. Below API 33
     * the network is always null, so a loss removes that name on every key.
     */
    private fun matchingKeys(active: Session, serviceInfo: NsdServiceInfo): List<LanServiceKey> {
        val name = serviceInfo.serviceName?.takeIf(String::isNotBlank) ?: return emptyList()
        val type = serviceInfo.serviceType?.takeIf(String::isNotBlank) ?: active.advertisement.serviceType
        val candidate = LanServiceKey.from(name, type, networkOf(serviceInfo))
        if (active.found.containsKey(candidate)) return listOf(candidate)
        return active.found.keys.filter { existing ->
            existing.canonicalInstanceName == candidate.canonicalInstanceName &&
                existing.canonicalServiceType == candidate.canonicalServiceType &&
                (candidate.networkHandle == null || existing.networkHandle == candidate.networkHandle)
        }
    }

    /**
     * True only for the session object that is currently installed.
     */
    private fun isCurrentLifecycle(active: Session): Boolean =
        session === active && session?.lifecycleGeneration == active.lifecycleGeneration

    /**
     * Also requires the captured generation and the exact handle, which rejects callbacks from a
     * discovery attempt replaced by a restart.
     */
    private fun isCurrentDiscovery(
        active: Session,
        discoveryGeneration: Long,
        handle: DiscoveryHandle?,
    ): Boolean = isCurrentLifecycle(active) &&
        active.discoveryGeneration == discoveryGeneration &&
        active.discovery === handle

    /**
     * Also requires that the entry is still the one stored for its key, has a tracker and carries
     * the same token, so callbacks and timeouts from an earlier attempt are ignored.
     */
    private fun isCurrentTracker(
        active: Session,
        entry: FoundEntry,
        discoveryGeneration: Long,
        trackerToken: Long,
    ): Boolean {
        return isCurrentLifecycle(active) &&
            active.discoveryGeneration == discoveryGeneration &&
            active.found[entry.key] === entry &&
            entry.tracker != null &&
            entry.trackerToken == trackerToken
    }

    /**
     * Legacy work is current only while its generation matches the session and the coordinator's
     * active work has the same token.
     */
    private fun isCurrentLegacyWork(
        active: Session,
        work: LegacyResolveWork<LanServiceKey>,
    ): Boolean = isCurrentLifecycle(active) &&
        active.discoveryGeneration == work.generation &&
        legacyResolves.activeWork()?.token == work.token

    /**
     * For example, with a maximum of 2, counts 0 and 1 allow a restart and a count of 2 does not.
     */
    private fun canAutomaticallyRestart(active: Session): Boolean =
        active.automaticDiscoveryRestarts < maximumAutomaticDiscoveryRestarts

    /**
     * Failures are dropped for sessions that are no longer current. Exceptions thrown by the
     * listener are swallowed, so state changes already made are not interrupted.
     */
    private fun notifyFailure(
        active: Session,
        operation: LanDiscoveryOperation,
        androidErrorCode: Int?,
        recoverable: Boolean,
        detail: String,
    ) {
        if (!isCurrentLifecycle(active)) return
        runCatching {
            active.listener.onFailure(
                LanDiscoveryFailure(operation, androidErrorCode, recoverable, detail),
            )
        }
    }

    /**
     * Unlike notifyFailure, this does no lifecycle check; each caller decides whether the session
     * must still be current.
     */
    private inline fun notifyListener(active: Session, block: (LanDiscovery.Listener) -> Unit) {
        runCatching { block(active.listener) }
    }

    /**
     * Runs the block at once when already on the main looper, which keeps it in order with the
     * caller. Otherwise it posts the block, so work from other threads runs in the order it was
     * posted.
     */
    private fun dispatchMain(block: () -> Unit) {
        if (Looper.myLooper() === Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Throws IllegalStateException when called off the main looper.
     */
    private fun checkMainThread() {
        check(Looper.myLooper() === Looper.getMainLooper()) {
            "LAN discovery state must be accessed on the main thread"
        }
    }

    /**
     * Wraps from Long.MAX_VALUE back to 1, so it never returns 0 or a negative value.
     */
    private fun nextGeneration(): Long {
        generationSequence = if (generationSequence == Long.MAX_VALUE) 1L else generationSequence + 1L
        return generationSequence
    }

    private fun nextTrackerToken(): Long {
        trackerTokenSequence = if (trackerTokenSequence == Long.MAX_VALUE) 1L else trackerTokenSequence + 1L
        return trackerTokenSequence
    }

    /**
     * State for one start/stop pair. lifecycleGeneration stays fixed while discoveryGeneration
     * moves on with each restart.
     */
    private class Session(
        val lifecycleGeneration: Long,
        val advertisement: LanAdvertisedService,
        val listener: LanDiscovery.Listener,
        var discoveryGeneration: Long,
    ) {
        /**
         * Kept while the session lives. Discovery restarts leave it alone, and only stopSession
         * clears it.
         */
        var registration: RegistrationHandle? = null
        var discovery: DiscoveryHandle? = null
        /**
         * Pending delayed discovery start. While it is set, scheduleAutomaticRestart returns
         * without using budget.
         */
        var restartRunnable: Runnable? = null
        /**
         * Timeout of the one legacy resolve in flight. cancelLegacyTimeout clears it only for the
         * matching work token.
         */
        var legacyTimeout: Runnable? = null
        /**
         * Counts automatic restarts against maximumAutomaticDiscoveryRestarts. Manual restart()
         * sets it back to zero.
         */
        var automaticDiscoveryRestarts = 0
        /**
         * Starts from the requested name. onServiceRegistered replaces it with the registered
         * name.
         */
        var ownCanonicalName = advertisement.instanceName.trim().lowercase(Locale.ROOT)
        /**
         * Every service currently seen, whether resolved or not. Insertion order is kept, so
         * iteration follows the order services were found.
         */
        val found = LinkedHashMap<LanServiceKey, FoundEntry>()
        /**
         * Only services that have been published to the listener. Each key here is also in found,
         * except while a removal is in progress.
         */
        val resolved = LinkedHashMap<LanServiceKey, LanResolvedService>()
    }

    /**
     * registered means NSD confirmed registration. stopRequested means a stop is wanted.
     * unregisterCalled means unregisterService has been called. terminal means NSD reported a
     * final state or a call threw.
     */
    private class RegistrationHandle(val listener: NsdManager.RegistrationListener) {
        var registered = false
        var stopRequested = false
        var unregisterCalled = false
        var terminal = false
    }

    /**
     * Discovery flags matching RegistrationHandle: started, a stop issued, a stop wanted, and a
     * final state reached.
     */
    private class DiscoveryHandle(
        val generation: Long,
        val listener: NsdManager.DiscoveryListener,
    ) {
        var started = false
        var stopCalled = false
        var stopRequested = false
        var terminal = false
    }

    /**
     * trackerAttempt counts attempts across retries and is not reset by a repeated find.
     * trackerToken starts at 0, a value that nextTrackerToken never returns.
     */
    private class FoundEntry(
        val key: LanServiceKey,
        var serviceInfo: NsdServiceInfo,
    ) {
        var tracker: ServiceTrackerRegistration? = null
        var trackerTimeout: Runnable? = null
        var trackerAttempt = 0
        var trackerToken = 0L
    }

    /**
     * Lets FoundEntry release a tracker without depending on the API 34 callback type.
     */
    private interface ServiceTrackerRegistration {
        fun unregister()
    }

    /**
     * Wraps one registerServiceInfoCallback registration. The callback passes updates, losses and
     * registration failures to the supplied lambdas, which dispatch to the main looper.
     */
    private class Api34ServiceTracker(
        private val manager: NsdManager,
        private val serviceInfo: NsdServiceInfo,
        private val executor: Executor,
        private val onRegistrationFailed: (Int) -> Unit,
        private val onServiceUpdated: (NsdServiceInfo) -> Unit,
        private val onServiceLost: () -> Unit,
    ) : ServiceTrackerRegistration {
        /**
         * unregisterCalled and terminal make unregister a no-op after the first call or after NSD
         * has reported the callback finished or failed.
         */
        private var unregisterCalled = false
        private var terminal = false
        private val callback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                terminal = true
                onRegistrationFailed(errorCode)
            }

            override fun onServiceUpdated(serviceInfo: NsdServiceInfo) {
                onServiceUpdated.invoke(serviceInfo)
            }

            override fun onServiceLost() {
                onServiceLost.invoke()
            }

            override fun onServiceInfoCallbackUnregistered() {
                terminal = true
            }
        }

        /**
         * Errors in registering the callback can show up as an exception here, which
         * startModernTracker catches, or later through onServiceInfoCallbackRegistrationFailed.
         */
        fun start() {
            manager.registerServiceInfoCallback(serviceInfo, executor, callback)
        }

        /**
         * Calls unregisterServiceInfoCallback at most once. If it throws, the tracker is marked
         * terminal instead of passing the exception on.
         */
        override fun unregister() {
            if (unregisterCalled || terminal) return
            unregisterCalled = true
            try {
                manager.unregisterServiceInfoCallback(callback)
            } catch (_: RuntimeException) {
                terminal = true
            }
        }
    }

    /**
     * Keeps the API 34 hostAddresses call in a class that is used only behind a version check.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private object Api34 {
        fun hostAddresses(serviceInfo: NsdServiceInfo): List<InetAddress> =
            serviceInfo.hostAddresses.toList()
    }

    /**
     * Keeps the API 33 network and executor overloads in a class that is used only behind a
     * version check.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private object Api33 {
        fun announceOnAllNetworks(serviceInfo: NsdServiceInfo) {
            // Clears any Network on the record before registration.
            serviceInfo.setNetwork(null)
        }

        fun registerOnAllNetworks(
            manager: NsdManager,
            serviceInfo: NsdServiceInfo,
            executor: Executor,
            listener: NsdManager.RegistrationListener,
        ) {
            serviceInfo.setNetwork(null)
            manager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, executor, listener)
        }

        fun discoverOnAllNetworks(
            manager: NsdManager,
            serviceType: String,
            executor: Executor,
            listener: NsdManager.DiscoveryListener,
        ) {
            // Passes no specific Network together with the main executor.
            manager.discoverServices(
                serviceType,
                NsdManager.PROTOCOL_DNS_SD,
                null as Network?,
                executor,
                listener,
            )
        }

        fun network(serviceInfo: NsdServiceInfo): Network? = serviceInfo.getNetwork()
    }

    private companion object {
        /**
         * With the defaults, each tracker attempt gets 5 s, retries come 350 ms apart, an API 34
         * tracker gets 2 attempts, and discovery may restart automatically twice, each 750 ms
         * after teardown.
         */
        const val DEFAULT_RESOLVE_TIMEOUT_MILLIS = 5_000L
        const val DEFAULT_RETRY_DELAY_MILLIS = 350L
        const val DEFAULT_DISCOVERY_RESTART_DELAY_MILLIS = 750L
        const val DEFAULT_MAXIMUM_RESOLVE_ATTEMPTS = 2
        const val DEFAULT_MAXIMUM_DISCOVERY_RESTARTS = 2

        /**
         * Prefers the application context. Throws IllegalArgumentException when NsdManager is not
         * available.
         */
        fun requireNsdManager(context: Context): NsdManager =
            requireNotNull((context.applicationContext ?: context).getSystemService(NsdManager::class.java)) {
                "Android NSD service is unavailable"
            }

        /**
         * Null below API 33, so keys and resolved records built there never carry a network.
         */
        fun networkOf(serviceInfo: NsdServiceInfo): Network? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33.network(serviceInfo) else null

        /**
         * A null or blank reported type never matches. Otherwise both types are compared in
         * canonical form.
         */
        fun sameServiceType(actual: String?, expected: String): Boolean =
            !actual.isNullOrBlank() &&
                LanServiceKey.canonicalServiceType(actual) == LanServiceKey.canonicalServiceType(expected)

        /**
         * Address order and duplicates do not matter, because addresses are compared as sets of
         * text addresses. Attributes must have the same keys and byte-for-byte equal values.
         */
        fun sameResolvedService(first: LanResolvedService, second: LanResolvedService): Boolean {
            if (first.key != second.key || first.instanceName != second.instanceName ||
                first.serviceType != second.serviceType || first.port != second.port ||
                first.network != second.network
            ) return false
            val firstAddresses = first.addresses.map { it.hostAddress }.toSet()
            val secondAddresses = second.addresses.map { it.hostAddress }.toSet()
            if (firstAddresses != secondAddresses) return false
            if (first.attributes.keys != second.attributes.keys) return false
            return first.attributes.all { (key, value) -> second.attributes[key]?.contentEquals(value) == true }
        }
    }
}
