package org.alvora.app.core.transport.wifidirect

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportDiagnostics
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportSecurityMaterial

class WifiDirectMeshTransport internal constructor(
    context: Context,
    private val config: WifiDirectTransportConfig,
    private val clock: () -> Long,
    private val securityMaterial: TransportSecurityMaterial,
    private val diagnosticSink: (String) -> Unit,
) : MeshTransport {
    /**
     * The election window starts at the first peer's lastSeenMillis and stays the same object when
     * peer is replaced.
     */
    internal data class PeerRuntime(
        var peer: DiscoveredWifiDirectPeer,
        var addressObservationEpoch: Long,
        val electionWindow: PeerElectionWindow
        = PeerElectionWindow(peer.lastSeenMillis),
        var failureCount: Int = 0,
        var retryNotBeforeMillis: Long = 0,
    )

    private val appContext: Context = context.applicationContext
    private val requestIds = AtomicLong(1L)
    private val mutableSnapshot = MutableStateFlow(initialSnapshot())
    /**
     * Seeded from the initial snapshot, so these fields match the flow before the first publish.
     */
    internal var phase: MeshTransportPhase = mutableSnapshot.value.phase
    internal var detail = mutableSnapshot.value.detail
    internal var linkHub: TcpLinkHub? = null
    internal var serviceRequestRegistered = false
    internal var localServiceRegistered = false
    internal var localIsGroupOwner = false
    internal var running = false
    internal var tearingDown = false
    internal var p2pRadioEnabled = false
    internal var p2pChannel: WifiP2pManager.Channel? = null
    internal var peers = linkedMapOf<String, PeerRuntime>()

    private var activeRunId = 0L
    private var runScope: CoroutineScope? = null
    private var runJob: Job? = null
    private var securityMaterialClosed = false

    /**
     * Generation of the current discovery setup. Asynchronous Wi-Fi P2P callbacks
     * capture it and are ignored by [isActiveSetup] once it has changed.
     */
    internal var setupGeneration = 0L
    private var connectingPeerId: String? = null
    private var connectAttemptGeneration = 0L
    private var dnsSdRearmInProgress = false
    private var groupFormed = false
    internal var operatingFrequencyMhz = 0

    // Counters and flags published in MeshTransportDiagnostics.
    private var discoveryStarting = false
    private var dnsServiceCallbackCount = 0
    private var dnsTxtCallbackCount = 0
    private var groupCallbackCount = 0
    private var connectionInfoCallbackCount = 0
    private var connectAttemptCount = 0
    private var waitingForSystemConsent = false
    private var lastDiagnosticEvent: String? = null

    private fun publishSnapshot() {
        val linkedPeers = linkHub?.linkedPeers().orEmpty()
        // Peers are sorted by id, so the order does not depend on discovery order. messageNonce
        // changes with every call, so a snapshot that otherwise repeats still differs from the
        // current value.
        mutableSnapshot.value = MeshTransportSnapshot(
            phase = phase,
            detail = detail,
            running = running,
            localPeerId = config.localPeerId,
            localIsGroupOwner = localIsGroupOwner,
            connectingPeerId = connectingPeerId,
            visiblePeers = peers.values
                .map { it.peer.publicModel() }
                .sortedBy { it.peerId },
            linkedPeerIds = linkedPeers,
            operatingFrequencyMhz = operatingFrequencyMhz,
            diagnostics = MeshTransportDiagnostics(
                localServiceRegistered = localServiceRegistered,
                serviceRequestRegistered = serviceRequestRegistered,
                systemDiscoveryRunning = discoveryStarting ||
                                         phase == MeshTransportPhase.DISCOVERING,
                dnsServiceCallbackCount = dnsServiceCallbackCount,
                dnsTxtCallbackCount = dnsTxtCallbackCount,
                connectAttemptCount = connectAttemptCount,
                groupCallbackCount = groupCallbackCount,
                connectionInfoCallbackCount = connectionInfoCallbackCount,
                waitingForSystemConsent = waitingForSystemConsent,
                lastEvent = lastDiagnosticEvent,
            ),
            messageNonce = clock(),
        )
    }

    /**
     * The check happens after the hop to main, so a callback whose run stopped in between is
     * dropped. When runScope is null, the block never runs.
     */
    private fun postForRun(runId: Long, block: () -> Unit) {
        runScope?.launch(Dispatchers.Main.immediate) {
            if (isActiveRun(runId)) block()
        }
    }

    /**
     * Compares by identity, so callbacks from a replaced hub are ignored even while the run goes
     * on.
     */
    private fun postForHub(runId: Long, hub: TcpLinkHub, block: () -> Unit) {
        postForRun(runId) { if (linkHub === hub) block() }
    }

    /**
     * Addresses match case-insensitively. A null or blank address gives null. If several peers
     * match, the first in insertion order wins.
     */
    private fun peerIdForAddress(address: String?): String? =
        address?.takeIf { it.isNotBlank() }?.let { peerAddress ->
            peers.values.firstOrNull {
                it.peer.deviceAddress.equals(peerAddress, ignoreCase = true)
            }?.peer?.peerId
        }

    /**
     * Run id 0 means no run, so a callback that captured 0 never passes.
     */
    private fun isActiveRun(runId: Long): Boolean =
        running && runId != 0L && runId == activeRunId && runJob?.isActive == true

    private fun isActiveChannel(runId: Long, channel: WifiP2pManager.Channel?): Boolean =
        isActiveRun(runId) && p2pRadioEnabled && p2pChannel === channel

    /**
     * Checks that a callback still belongs to the current run, channel and setup
     * generation.
     */
    internal fun isActiveSetup(
        runId: Long,
        channel: WifiP2pManager.Channel?,
        setupGeneration: Long,
    ): Boolean = isActiveChannel(runId, channel) && this.setupGeneration == setupGeneration

    /**
     * The attempt generation tells apart two retries to the same peer, so a late result from the
     * older attempt is ignored.
     */
    private fun isActiveConnectAttempt(
        runId: Long,
        channel: WifiP2pManager.Channel?,
        setupGeneration: Long,
        peerId: String,
        connectAttemptGeneration: Long,
    ): Boolean = isActiveSetup(runId, channel, setupGeneration) &&
            !tearingDown &&
            connectingPeerId == peerId &&
            this.connectAttemptGeneration == connectAttemptGeneration

    /**
     * Wraps Long.MAX_VALUE to 1, not to a negative value or 0. A run id of 0 is never treated as
     * active.
     */
    private fun nextSequence(current: Long): Long =
        if (current == Long.MAX_VALUE) 1L else current + 1L

    /**
     * Never returns zero or a negative id. After Long.MAX_VALUE is handed out, the counter holds
     * Long.MIN_VALUE. The next call skips that value and swaps MIN_VALUE + 1 back to 1, then
     * returns 1. If another thread moved the counter first, the swap fails and the loop just tries
     * again.
     */
    internal fun nextRequestId(): Long {
        while (true) {
            val current = requestIds.getAndIncrement()
            if (current > 0L) return current
            requestIds.compareAndSet(current + 1L, 1L)
        }
    }

    private fun actionListener(
        success: () -> Unit,
        failure: (Int) -> Unit,
    ): WifiP2pManager.ActionListener = object : WifiP2pManager.ActionListener {
        override fun onSuccess() {
            success()
        }

        override fun onFailure(reason: Int) {
            failure(reason)
        }
    }

    /**
     * Unknown codes keep their number in the label.
     */
    internal fun reasonLabel(reason: Int): String = when (reason) {
        WifiP2pManager.BUSY -> "busy"
        WifiP2pManager.ERROR -> "framework error"
        WifiP2pManager.NO_SERVICE_REQUESTS -> "no service requests"
        WifiP2pManager.P2P_UNSUPPORTED -> "unsupported"
        else -> "reason $reason"
    }

    /**
     * Reads the system location toggle; if it cannot be read, it is passed on as unknown.
     */
    private fun locationServicesFailure(): WifiDirectStartupFailure? {
        val locationEnabled = try {
            appContext.getSystemService(LocationManager::class.java)?.isLocationEnabled
        } catch (e: RuntimeException) {
            null
        }
        return WifiDirectStartupPolicy.locationServicesFailure(
            buildSdkInt = Build.VERSION.SDK_INT,
            locationEnabled = locationEnabled,
        )
    }

    /**
     * The flag is set before close(), so a close that throws is not tried again.
     */
    private fun closeSecurityMaterial() {
        if (securityMaterialClosed) return
        securityMaterialClosed = true
        securityMaterial.close()
    }

    private fun safeMessage(throwable: Throwable): String =
        throwable.message ?: throwable.javaClass.simpleName

    private fun logTransport(
        event: String,
        reason: String? = null,
        peerId: String? = null,
    ) {
        val linked = linkHub?.linkedPeers()?.size ?: 0
        lastDiagnosticEvent = event
        val line = buildString {
            append("event=").append(event)
            append(" run=").append(activeRunId)
            append(" phase=").append(phase)
            append(" groupFormed=").append(groupFormed)
            append(" owner=").append(localIsGroupOwner)
            append(" connecting=").append(connectingPeerId ?: "-")
            append(" linked=").append(linked)
            append(" frequencyMhz=").append(operatingFrequencyMhz)
            append(" rearming=").append(dnsSdRearmInProgress)
            if (peerId != null) append(" peer=").append(logSafe(peerId))
            if (reason != null) append(" detail=").append(logSafe(reason))
        }
        Log.i("FloodMeshP2P", line)
        // Errors from the sink are swallowed, so diagnostics can never break transport logic.
        runCatching { diagnosticSink(line) }
    }

    /**
     * Collapses whitespace, including newlines, so one value cannot split or fake a log line.
     * Output is capped at 240 characters.
     */
    private fun logSafe(value: String): String = value
        .replace(Regex("\\s+"), " ")
        .take(240)

    /**
     * The state fields are plain vars with no locking, so every access has to stay on the main
     * looper.
     */
    private fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Wi-Fi Direct state must run on main")
        }
    }

    companion object {
        @JvmStatic
        fun requiredManifestPermissions(): Array<String> = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
        )

        @JvmStatic
        fun requiredRuntimePermission(): String =
            WifiDirectCapabilityPolicy.requiredRuntimePermission(Build.VERSION.SDK_INT)
                .androidPermission
    }
}
