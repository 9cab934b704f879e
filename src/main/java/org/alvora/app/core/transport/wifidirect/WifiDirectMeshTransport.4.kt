package org.alvora.app.core.transport.wifidirect

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.core.transport.MeshTransport
import org.alvora.app.core.transport.MeshTransportEvent
import org.alvora.app.core.transport.TransportSecurityMaterial

class WifiDirectMeshTransport(
    internal val config: WifiDirectTransportConfig,
    private val securityMaterial: TransportSecurityMaterial,
    internal val clock: () -> Long = { System.currentTimeMillis() }
) : MeshTransport {

    private val knownPeerIds = ConcurrentHashMap.newKeySet<String>()
    private val namespaceMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    private val protocolMismatchAddresses = ConcurrentHashMap.newKeySet<String>()
    private val discoveryAuthRejectedAddresses = ConcurrentHashMap.newKeySet<String>()
    private val serviceEvidenceByAddress = LinkedHashMap<String, DnsSdServiceEvidence>()
    internal val logicalLinkLedger = LogicalLinkLedger()

    internal var peers = LinkedHashMap<String, PeerRuntime>()

    private var connectingPeerId: String? = null
    private var connectingPeerAddress: String? = null

    internal var lastLinkedPeerId: String? = null

    private var groupFormed = false
    private var ownsCurrentGroup = false

    private var candidateRetryJob: Job? = null

    private var activeRunId = 0L
    private var discoveryEpoch = 0L
    internal var p2pChannel: WifiP2pManager.Channel? = null
    private var runScope: CoroutineScope? = null
    internal var running = false
    internal var tearingDown = false

    private fun onDnsTxtRecord(
        fullDomain: String,
        txtRecord: Map<String, String>,
        srcDevice: WifiP2pDevice?
    ) {
        if (!running) return

        val device = srcDevice ?: return
        if (!DnsSdPeerParser.isExpectedTxtDomain(fullDomain, config)) return

        val namespaceMismatch = DnsSdPeerParser.hasNamespaceMismatch(txtRecord, config)
        val protocolMismatch = DnsSdPeerParser.hasProtocolMismatch(txtRecord)
        if (namespaceMismatch || protocolMismatch) {
            // Addresses are trimmed and lowercased so the mismatch and rejection sets match
            // regardless of case.
            val address = device.deviceAddress?.trim()?.lowercase().orEmpty()
            rejectDiscoveryAddress(
                address,
                if (namespaceMismatch) {
                    "AlvoRa incident namespace does not match"
                } else {
                    "AlvoRa protocol version does not match"
                }
            )
            // The set add returns false for an address already reported, so each incompatible
            // device raises this error once; an empty address is never recorded or reported.
            if (namespaceMismatch && address.isNotEmpty() && namespaceMismatchAddresses.add(address)) {
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "MESH_NAMESPACE_MISMATCH",
                        message = "A nearby AlvoRa app is using an incompatible mesh namespace",
                        recoverable = false
                    )
                )
            }
            if (protocolMismatch && address.isNotEmpty() && protocolMismatchAddresses.add(address)) {
                emitNonCritical(
                    MeshTransportEvent.Error(
                        code = "MESH_PROTOCOL_MISMATCH",
                        message = "A nearby AlvoRa app uses an incompatible link protocol",
                        recoverable = false
                    )
                )
            }
            return
        }

        // Only TXT records whose signature verifies, and whose identity agrees
        // with any DNS-SD service evidence for the same address, become peers.
        val address = device.deviceAddress?.trim()?.lowercase().orEmpty()
        val parsed = DnsSdPeerParser.parse(
            fullDomain = fullDomain,
            txtRecord = txtRecord,
            sourceDeviceAddress = address,
            config = config,
            securityMaterial = securityMaterial,
            nowMillis = clock()
        )
        if (parsed == null) {
            rejectDiscoveryAddress(address, "Signed AlvoRa TXT verification failed")
            return
        }
        val serviceEvidence = serviceEvidenceByAddress[address]
        if (serviceEvidence != null &&
            !DnsSdPeerParser.identitiesMatch(serviceEvidence.peerId, parsed.peerId)
        ) {
            rejectDiscoveryAddress(address, "DNS-SD service and signed TXT identities conflict")
            return
        }
        // A successful verification clears earlier rejections, so a later mismatch or failed
        // signature from this device is reported again.
        discoveryAuthRejectedAddresses.remove(address)
        namespaceMismatchAddresses.remove(parsed.deviceAddress)
        protocolMismatchAddresses.remove(parsed.deviceAddress)
        logTransport("dns_txt_authenticated", peerId = parsed.peerId)

        learnDiscoveredPeer(parsed)
    }

    private fun rejectDiscoveryAddress(address: String, reason: String) {
        if (address.isBlank()) return
        // Matching peer ids are collected before removal so the map is not changed while it is
        // being iterated.
        val removedPeerIds = peers.values
            .filter { it.peer.deviceAddress.equals(address, ignoreCase = true) }
            .map { it.peer.peerId }
        removedPeerIds.forEach { peerId ->
            peers.remove(peerId)
            knownPeerIds.remove(peerId)
            emitNonCritical(MeshTransportEvent.PeerLost(peerId))
        }
        if (removedPeerIds.isNotEmpty()) publishSnapshot()
        // The error is emitted only on the first rejection of an address, but matching peers are
        // dropped on every rejection.
        if (discoveryAuthRejectedAddresses.add(address)) {
            logTransport("dns_txt_rejected", reason)
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "DISCOVERY_AUTH_REJECTED",
                    message = reason,
                    recoverable = false
                )
            )
        }
        // A rejected address that is mid-connection fails that peer and tears the group down with
        // backoff rather than finishing the link.
        if (address.equals(connectingPeerAddress, ignoreCase = true)) {
            val currentPeer = connectingPeerId
            if (currentPeer != null) {
                failPeer(currentPeer, reason)
                teardownGroupAndRestart(activeRunId, reason, applyBackoff = true)
            }
        }
    }

    private fun learnDiscoveredPeer(discovered: DiscoveredWifiDirectPeer) {
        val existing = peers[discovered.peerId]
        val addressOwner = peers.values.firstOrNull { runtime ->
            runtime.peer.deviceAddress.equals(discovered.deviceAddress, ignoreCase = true) &&
                runtime.peer.peerId != discovered.peerId
        }
        // An address already bound to a different peer id keeps its first identity; the new claim
        // is dropped without changing any state.
        if (addressOwner != null) {
            emitNonCritical(
                MeshTransportEvent.Error(
                    code = "DEVICE_IDENTITY_CHANGED",
                    message = "One Wi-Fi Direct address advertised multiple peer identities",
                    recoverable = false
                )
            )
            return
        }
        if (existing != null) {
            val addressChanged = !existing.peer.deviceAddress.equals(discovered.deviceAddress, ignoreCase = true)
            // Whether an address change for a known peer is accepted depends on whether that peer
            // has a live logical link or a pending connection, and on how fresh the two sightings
            // are.
            when (PeerAddressRotationPolicy.decide(
                addressChanged,
                logicalLinkLedger.current(discovered.peerId) != null,
                connectingPeerId == discovered.peerId,
                existing.addressObservationEpoch,
                discoveryEpoch,
                existing.peer.lastSeenMillis,
                discovered.lastSeenMillis,
                addressRotationFreshnessMillis()
            )) {
                PeerAddressChangeDecision.REJECT_IN_USE -> {
                    emitNonCritical(
                        MeshTransportEvent.Error(
                            code = "PEER_ADDRESS_CHANGED_DURING_LINK",
                            message = "Peer ${discovered.peerId} changed Wi-Fi Direct address while in use",
                            recoverable = false
                        )
                    )
                    return
                }
                PeerAddressChangeDecision.REJECT_CONCURRENT_FRESH -> {
                    emitNonCritical(
                        MeshTransportEvent.Error(
                            code = "PEER_ID_COLLISION",
                            message = "Peer ${discovered.peerId} appeared concurrently from two addresses",
                            recoverable = false
                        )
                    )
                    return
                }
                PeerAddressChangeDecision.ROTATE -> {
                    // A rotated address restarts the election window and clears failure backoff so
                    // the peer is treated as newly seen; negative timestamps are clamped to zero.
                    existing.electionWindow.restart(discovered.lastSeenMillis.coerceAtLeast(0L))
                    existing.failureCount = 0
                    existing.retryNotBeforeMillis = 0L
                    logTransport(
                        "peer_address_rotated",
                        "recovery=${discovered.peerId == lastLinkedPeerId}",
                        discovered.peerId
                    )
                }
                PeerAddressChangeDecision.REFRESH -> Unit
            }
        }
        if (existing == null) {
            peers[discovered.peerId] = PeerRuntime(discovered, discoveryEpoch)
            knownPeerIds += discovered.peerId
        } else {
            // Both ROTATE and REFRESH reach here, so the stored record and its observation epoch
            // always follow the latest verified TXT.
            existing.peer = discovered
            existing.addressObservationEpoch = discoveryEpoch
        }
        emitNonCritical(MeshTransportEvent.PeerDiscovered(discovered.publicModel()))
        publishSnapshot()
        if (!ownsCurrentGroup) requestGroupInfo(activeRunId)
        maybeConnectCandidate(activeRunId)
    }

    internal fun maybeConnectCandidate(runId: Long) {
        // Nothing is attempted for a stale run, without a channel, during teardown, once a group
        // exists, or while another connection is pending.
        if (!isActiveRun(runId) || p2pChannel == null || tearingDown || groupFormed) return
        if (connectingPeerId != null) return

        // Any pending retry is cancelled so at most one delayed retry exists per transport.
        candidateRetryJob?.cancel()
        candidateRetryJob = null

        val currentMillis = clock()
        var nextEligibleAt = Long.MAX_VALUE
        val candidates = peers.values.mapNotNull { runtime ->
            val preferredInitiator = PeerElection.shouldInitiate(config.localPeerId, runtime.peer.peerId)
            val electionEligibleAt = runtime.electionWindow.eligibleAtMillis(
                localPeerId = config.localPeerId,
                remotePeerId = runtime.peer.peerId,
                fallbackMillis = config.passiveConnectFallbackMillis
            )
            // A peer becomes eligible at the later of its election time and its failure backoff.
            val eligibleAt = maxOf(electionEligibleAt, runtime.retryNotBeforeMillis)
            if (eligibleAt <= currentMillis) {
                preferredInitiator to runtime.peer
            } else {
                nextEligibleAt = minOf(nextEligibleAt, eligibleAt)
                null
            }
        }.sortedWith(
            Comparator { left, right ->
                if (left.first != right.first) return@Comparator if (left.first) -1 else 1
                PeerElection.candidateComparator.compare(left.second, right.second)
            }
        ).map { it.second }
        if (candidates.isEmpty()) {
            // A retry is scheduled for the earliest ineligible peer; with now 1000 and earliest
            // 1500 it waits 500 ms. If no peer is waiting, nothing is scheduled.
            if (nextEligibleAt != Long.MAX_VALUE) {
                candidateRetryJob = runScope?.launch {
                    delay(nextEligibleAt - currentMillis)
                    maybeConnectCandidate(runId)
                }
            }
            return
        }
        // Rotate past the most recently linked peer so other neighbours get a turn.
        var pick = 0
        val lastLinked = lastLinkedPeerId
        if (lastLinked != null && candidates.size > 1) {
            val oldIndex = candidates.indexOfFirst { it.peerId == lastLinked }
            if (oldIndex >= 0) {
                // With three candidates and the last linked peer at index 2, the pick wraps to 0;
                // if that peer is not among the candidates, index 0 is used.
                pick = (oldIndex + 1) % candidates.size
            }
        }
        connectTo(runId, candidates[pick])
    }

}
