package org.alvora.app.core.transport.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.MeshTransportPhase
import org.alvora.app.core.transport.MeshTransportSnapshot
import org.alvora.app.core.transport.TransportEnqueueResult
import org.alvora.app.core.transport.TransportSecurityMaterial
import org.alvora.app.core.transport.TransportStartResult

/**
 * Wi-Fi Direct backend for the opaque [MeshTransport] byte contract.
 */
class WifiDirectMeshTransport(
    context: Context,
    config: WifiDirectTransportConfig,
    securityMaterial: TransportSecurityMaterial,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    diagnosticSink: (String) -> Unit = {}
) : MeshTransport {

    private val config = config
    private val securityMaterial = securityMaterial
    private val diagnosticSink = diagnosticSink
    // Only the application context is kept, so the transport never holds an Activity; construction
    // fails if the context has none.
    private val appContext = context.applicationContext
        ?: throw IllegalArgumentException(
            "An application Context is required; Activity references are not retained"
        )

    // Null when the device offers no Wi-Fi Direct service, since the safe cast yields null instead
    // of throwing.
    private val manager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager

    private val lifecycleMutex = Mutex()
    private val requestIds = AtomicLong(1)
    private val knownPeerIds = ConcurrentHashMap.newKeySet<String>()
    private val namespaceMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    private val protocolMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    private val discoveryAuthRejectedAddresses = ConcurrentHashMap.newKeySet<String>()
    // Unlike the concurrent sets above, this map is not thread-safe; it keeps entries in insertion
    // order.
    private val serviceEvidenceByAddress = linkedMapOf<String, DnsSdServiceEvidence>()

    private var runScope: CoroutineScope? = null
    private var runJob: Job? = null

    private val eventOverflowSignaled = AtomicBoolean()
    // Capacity comes from config; once the buffer is full, a suspending send waits and trySend
    // fails.
    private val eventChannel = Channel<MeshTransportEvent>(config.eventQueueCapacity)
    private val mutableSnapshot = MutableStateFlow(MeshTransportSnapshot())

    override val snapshot: StateFlow<MeshTransportSnapshot> = mutableSnapshot.asStateFlow()
    // receiveAsFlow fans out, so each event reaches only one collector, never all of them.
    override val events: Flow<MeshTransportEvent> = eventChannel.receiveAsFlow()

    private val logicalLinkLedger = LogicalLinkLedger()
    private var running = false
    private var tearingDown = false
    private var phase = MeshTransportPhase.STOPPED
    private var detail = "Not started"
    private var p2pRadioEnabled = true
    private var pendingGroupLossConfirmation = false
    private var localIsGroupOwner = false
    private var receiver: BroadcastReceiver? = null
    private var runSequence = 0L
    private var activeRunId = 0L
    private var discoveryRestartJob: Job? = null
    private var discoveryWatchdogJob: Job? = null
    private var candidateRetryJob: Job? = null
    private var peerSweepJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var serviceRequest: WifiP2pDnsSdServiceRequest? = null
    private var localService: WifiP2pDnsSdServiceInfo? = null
    private var linkHub: TcpLinkHub? = null
    private var linkHubSequence = 0L
    private var activeConnectionInfoRequestId = 0L
    private var activeGroupInfoRequestId = 0L
    private var activeLinkHubGeneration = 0L
    private var connectAttemptCount = 0
    private var connectAttemptGeneration = 0L
    private var connectProgressPollJob: Job? = null
    private var connectingPeerAddress: String? = null
    private var connectingPeerId: String? = null
    private var connectionInfoCallbackCount = 0
    private var connectionInfoCallbackTimeoutJob: Job? = null
    private var connectionInfoRequestSequence = 0L
    private var connectionInfoRetryJob: Job? = null
    private var connectionLossConfirmationJob: Job? = null
    private var currentGroupOwnerPeerId: String? = null
    private var currentGroupPeerAddress: String? = null
    private var discoveryEpoch = 0L
    private var discoveryStarting = false
    private var dnsSdRearmAttempts = 0
    private var dnsSdRearmInProgress = false
    private var dnsSdRearmJob: Job? = null
    private var dnsServiceCallbackCount = 0
    private var dnsTxtCallbackCount = 0
    private var frequencyVerificationAttempts = 0
    private var groupCallbackCount = 0
    private var groupFormed = false
    private var groupInfoCallbackTimeoutJob: Job? = null
    private var groupInfoRequestSequence = 0L
    private var groupInfoRetryJob: Job? = null
    private var groupLinkTimeoutJob: Job? = null
    private var groupLossConfirmationJob: Job? = null
    private var groupPeerVerificationAttempts = 0
    private var groupRecoveryPending = false
    private var groupStateGeneration = 0L
    private var handlingEventOverflow = false
    private var helloVerifiedCurrentGroup = false
    private var initialGroupFailOpenRechecks = 0
    private var lastLinkedPeerId: String? = null
    private var lifecycleDeliveryTail: Job? = null
    private var localServiceRegistered = false
    private var operatingFrequencyMhz = 0
    private var ownsCurrentGroup = false
    private var p2pChannel: WifiP2pManager.Channel? = null
    private var pendingConnectionLossConfirmation = false
    private var receiverRegistered = false
    private var recoveryFailureCount = 0
    private var securityMaterialClosed = false
    private var serviceRequestRegistered = false
    private var setupFailureCount = 0
    private var setupGeneration = 0L
    private var setupRetryJob: Job? = null
    private var teardownRestartJob: Job? = null
    private var waitingForSystemConsent = false

    private var peers = linkedMapOf<String, PeerRuntime>()
    private var currentGroupAllowedPeerIds = emptySet<String>()
    private var currentGroupAcceptedAddresses = emptySet<String>()
    private val groupInfoGate = CoalescedRefreshGate()
    private val connectionInfoGate = CoalescedRefreshGate()
    private var lastDiagnosticEvent = "not_started"

    // The mutex keeps start and send from overlapping, and the body runs on the main thread;
    // Main.immediate skips the redispatch when the caller is already there.
    override suspend fun start(): TransportStartResult = lifecycleMutex.withLock {
        withContext(Dispatchers.Main.immediate) {
            startOnMain()
        }
    }

    override suspend fun send(peerId: String, frame: ByteArray): TransportEnqueueResult = lifecycleMutex.withLock {
        // Snapshot the caller's inputs so later mutation of the array cannot affect the queued frame.
        val safePeerId = peerId.trim()
        val safeFrame = frame.copyOf()
        withContext(Dispatchers.Main.immediate) {
            sendOnMain(safePeerId, safeFrame)
        }
    }

    companion object {
        @JvmStatic
        fun requiredManifestPermissions(): Array<String> = arrayOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE"
        )

        @JvmStatic
        fun requiredRuntimePermission(): String = WifiDirectCapabilityPolicy
            .requiredRuntimePermission(Build.VERSION.SDK_INT)
            .androidPermission

        private const val UNKNOWN_P2P_ADDRESS = "02:00:00:00:00:00"
        /**
         * A query waits 2.5 s for its callback; retries are spaced 0.5 s apart, five to one
         * timeout.
         */
        private const val P2P_QUERY_CALLBACK_TIMEOUT_MILLIS = 2_500L
        private const val P2P_QUERY_RETRY_MILLIS = 500L
        /**
         * Caps each logged field, so one long value cannot flood a diagnostic line.
         */
        private const val MAX_LOG_FIELD_CHARS = 240

        private const val PEER_SWEEP_INTERVAL_MILLIS = 30_000L

        private const val FREQUENCY_VERIFICATION_RETRY_MILLIS = 350L

        /**
         * With 350 ms between tries, 6 attempts span about 6 × 350 = 2,100 ms.
         */
        private const val MAX_FREQUENCY_VERIFICATION_ATTEMPTS = 6

        private const val GROUP_PEER_VERIFICATION_RETRY_MILLIS = 500L

        /**
         * With 500 ms between tries, 8 attempts span about 8 × 500 = 4,000 ms.
         */
        private const val MAX_GROUP_PEER_VERIFICATION_ATTEMPTS = 8

        private const val CONNECT_PROGRESS_POLL_MILLIS = 750L

        /**
         * A group loss must persist 1.5 s before it is acted on.
         */
        private const val GROUP_LOSS_CONFIRMATION_MILLIS = 1_500L

        private const val DNS_SD_REARM_SETTLE_MILLIS = 750L

        private const val DNS_SD_REARM_STEP_TIMEOUT_MILLIS = 2_000L

        /**
         * Each rearm step may take up to 2 s, and at most 3 attempts are made, after a 750 ms
         * settle.
         */
        private const val MAX_DNS_SD_REARM_ATTEMPTS = 3

        private const val INITIAL_GROUP_FAIL_OPEN_RECHECK_MILLIS = 3_000L

        /**
         * 2 rechecks at 3 s apiece give the initial group about 6 s.
         */
        private const val MAX_INITIAL_GROUP_FAIL_OPEN_RECHECKS = 2

        private const val MIN_ADDRESS_ROTATION_FRESHNESS_MILLIS = 15_000L

        private const val LOG_TAG = "FloodMeshP2P"

        /**
         * One shared listener for P2P calls whose success or failure is ignored; both callbacks do
         * nothing.
         */
        private val noOpAction = object : WifiP2pManager.ActionListener {
            override fun onSuccess() = Unit
            override fun onFailure(reason: Int) = Unit
        }
    }

}
