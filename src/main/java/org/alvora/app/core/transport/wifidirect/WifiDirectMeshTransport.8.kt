package org.alvora.app.core.transport.wifidirect

import java.net.InetAddress
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.LinkHandshakeIdentity
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.TransportSecurityMaterial

public class WifiDirectMeshTransport internal constructor(
    internal val config: WifiDirectTransportConfig,
    private val securityMaterial: TransportSecurityMaterial,
    internal val clock: () -> Long,
) : MeshTransport {
    private val knownPeerIds = ConcurrentHashMap.newKeySet<String>()
    internal var peers = LinkedHashMap<String, PeerRuntime>()
    internal var detail: String = ""
    private var runScope: CoroutineScope? = null
    internal var linkHub: TcpLinkHub? = null
    private var linkHubSequence: Long = 0L
    private var discoveryEpoch: Long = 0L
    internal var setupGeneration: Long = 0L
    private var groupStateGeneration: Long = 0L
    private var connectAttemptGeneration: Long = 0L
    internal var tearingDown: Boolean = false
    private var groupInfoRetryJob: Job? = null
    private var connectionInfoRetryJob: Job? = null
    private var activeLinkHubGeneration: Long = 0L
    internal var groupLinkTimeoutJob: Job? = null
    private var connectTimeoutJob: Job? = null
    private var connectProgressPollJob: Job? = null
    private var connectingPeerId: String? = null
    private var connectingPeerAddress: String? = null
    private var waitingForSystemConsent: Boolean = false
    private var currentGroupAllowedPeerIds: Set<String> = emptySet()
    private var currentGroupPeerAddress: String? = null
    private var currentGroupOwnerPeerId: String? = null
    internal var localIsGroupOwner: Boolean = false
    private var ownsCurrentGroup: Boolean = false

    private fun scheduleGroupInfoQueryRetry(
        runId: Long,
        expectedGroupGeneration: Long,
        confirmingGroupLoss: Boolean,
    ) {
        // Loss confirmation uses its own path, so no plain retry is scheduled.
        if (confirmingGroupLoss) {
            scheduleGroupLossConfirmation(runId)
            return
        }
        // Cancelling first keeps at most one pending group-info retry.
        groupInfoRetryJob?.cancel()
        groupInfoRetryJob = runScope?.launch {
            delay(500L)
            groupInfoRetryJob = null
            // The retry is dropped if the run ended, the group state moved on, or teardown began
            // while it waited.
            if (
                isActiveRun(runId) &&
                groupStateGeneration == expectedGroupGeneration &&
                !tearingDown
            ) {
                requestGroupInfo(runId)
            }
        }
    }

    private fun scheduleConnectionInfoQueryRetry(
        runId: Long,
        expectedGroupGeneration: Long,
        confirmingGroupLoss: Boolean,
    ) {
        if (confirmingGroupLoss) {
            scheduleConnectionLossConfirmation(runId)
            return
        }
        connectionInfoRetryJob?.cancel()
        connectionInfoRetryJob = runScope?.launch {
            delay(500L)
            connectionInfoRetryJob = null
            if (
                isActiveRun(runId) &&
                groupStateGeneration == expectedGroupGeneration &&
                ownsCurrentGroup
            ) {
                requestConnectionInfo(runId)
            }
        }
    }

    /**
     * Pending info queries belong to the old generation, so they are cancelled.
     */
    private fun advanceSetupGeneration() {
        setupGeneration = nextSequence(setupGeneration)
        cancelOutstandingInfoRequests()
    }

    private fun advanceGroupStateGeneration() {
        groupStateGeneration = nextSequence(groupStateGeneration)
        cancelOutstandingInfoRequests()
    }

    internal fun invalidateConnectAttempt(clearPeer: Boolean) {
        connectAttemptGeneration = nextSequence(connectAttemptGeneration)
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        connectProgressPollJob?.cancel()
        connectProgressPollJob = null
        waitingForSystemConsent = false
        // With clearPeer false, the target peer survives and only the attempt's timers and consent
        // flag reset.
        if (clearPeer) {
            connectingPeerId = null
            connectingPeerAddress = null
        }
    }

    private fun startTcpLink(runId: Long, ownerAddress: InetAddress?) {
        // A client must know the owner's address to dial it. The group owner only listens, so it
        // never waits here.
        if (!localIsGroupOwner && ownerAddress == null) {
            detail = "Waiting for P2P group owner address"
            publishSnapshot()
            // The owner address is not known yet; query the connection info again shortly.
            runScope?.launch {
                delay(500L)
                if (isActiveRun(runId)) {
                    requestConnectionInfo(runId)
                }
            }
            return
        }
        // The old hub is closed before the sequence advances. The new hubGeneration then
        // identifies only this hub, and HubListener can tell its callbacks from those of a
        // replaced hub.
        closeLinkHubAndReport("TCP hub replaced")
        linkHubSequence = nextSequence(linkHubSequence)
        val hubGeneration = linkHubSequence
        // The listener needs the hub it reports for, but that hub is still being built. The lambda
        // reads createdHub only when called, after the assignment below has run.
        lateinit var createdHub: TcpLinkHub
        createdHub =
            TcpLinkHub(
                identity = LinkHandshakeIdentity(config.localPeerId, config.incidentNamespace),
                securityMaterial = securityMaterial,
                maximumFrameBytes = config.maximumFrameBytes,
                outgoingQueueCapacity = config.outgoingQueueCapacity,
                handshakeTimeoutMillis = config.handshakeTimeoutMillis,
                acknowledgementTimeoutMillis = config.acknowledgementTimeoutMillis,
                heartbeatIntervalMillis = config.heartbeatIntervalMillis,
                heartbeatTimeoutMillis = config.heartbeatTimeoutMillis,
                scope = requireNotNull(runScope),
                allowedPeerPredicate = AllowedPeerFilter(currentGroupAllowedPeerIds),
                listener = HubListener(runId, { createdHub }, hubGeneration),
            )
        linkHub = createdHub
        activeLinkHubGeneration = hubGeneration
        groupLinkTimeoutJob?.cancel()
        // Tear the group down if no peer completes the TCP handshake in time.
        groupLinkTimeoutJob = runScope?.launch {
            delay(config.connectTimeoutMillis)
            // Acts only if this hub is still the current one. A timeout left over from a replaced
            // hub must not tear down its successor.
            if (isActiveRun(runId) && linkHub === createdHub && createdHub.linkedPeers().isEmpty()) {
                emitNonCritical(
                    MeshTransportEvent.Error(
                        message = "P2P group formed but TCP HELLO did not complete",
                        code = "TCP_LINK_TIMEOUT",
                        recoverable = true,
                    ),
                )
                teardownGroupAndRestart(runId, "TCP link timeout", applyBackoff = true)
            }
        }
        if (localIsGroupOwner) {
            // Same port as the meshPort recorded for peers learned from hello.
            createdHub.startAsGroupOwner(48149)
        } else {
            createdHub.startAsClient(
                ownerAddress = requireNotNull(ownerAddress),
                expectedPeerId = currentGroupOwnerPeerId,
                connectTimeoutMillis = config.connectTimeoutMillis,
            )
        }
    }

    internal fun learnPeerFromHello(remotePeerId: String) {
        // add is true only for the first hello from a peer. Later hellos only refresh
        // lastSeenMillis, and only if the peer is already in peers.
        if (knownPeerIds.add(remotePeerId)) {
            val discovered = DiscoveredWifiDirectPeer(
                peerId = remotePeerId,
                deviceAddress = currentGroupPeerAddress ?: "02:00:00:00:00:00",
                signalLevel = 4,
                meshPort = 48149,
                lastSeenMillis = clock(),
            )
            peers[remotePeerId] = PeerRuntime(discovered, discoveryEpoch)
            emitNonCritical(MeshTransportEvent.PeerDiscovered(discovered.publicModel()))
        } else {
            peers[remotePeerId]?.let { runtime ->
                runtime.peer = runtime.peer.copy(lastSeenMillis = clock())
            }
        }
    }

    private fun failPeer(
        peerId: String,
        reason: String,
    ) {
        val runtime = peers[peerId] ?: return
        val policy = BackoffPolicy(config.initialBackoffMillis, config.maximumBackoffMillis)
        // Post-increment: the first failure computes the delay with count 0, then the count grows.
        // Jitter is keyed by peerId, so peers sharing a failure count can get different delays.
        val delayMillis = policy.jitteredDelayMillis(runtime.failureCount++, peerId)
        runtime.retryNotBeforeMillis = clock() + delayMillis
        detail = "Peer $peerId cooling down after $reason"
    }

}
