/*
 * Tracks LAN peers per discovery epoch, reserves at most one outbound dial per call, and decides
 * which links stay active. Three maps keyed by peer ID share the state: discovered peers, pending
 * dial reservations and active links. A dial reservation made by nextDial ends when its own token
 * comes back through onDialFailed or onDialSucceeded, when the peer is forgotten, or when a new
 * epoch begins. Inbound and authenticated link callbacks pass through the same capacity and
 * duplicate rules. All state is mutated without locking, so callers must serialize every call.
 */
package org.alvora.app.core.transport.lan

import org.alvora.app.core.transport.MeshLinkProtocol

/**
 * Synchronous state machine for LAN discovery, connection arbitration, and dial retry.
 *
 * Callbacks carry a token issued by [nextDial] and are ignored when they are stale.
 */
internal class LanDialCoordinator(
    private val config: LanTransportConfig,
) {
    /**
     * One reservation per peer; a callback counts only if its token equals this one and belongs to
     * the current epoch.
     */
    private data class PendingDial(
        val token: LanDialToken,
        val endpoint: LanPeerEndpoint,
    )

    /**
     * initiatedLocally is what registerLink compares against the dial-preference rule when two
     * links to one peer compete.
     */
    private data class ActiveLink(val linkId: Long, val initiatedLocally: Boolean)

    /**
     * Per-peer state: firstSeenMillis feeds the election delay, failureCount feeds backoff,
     * retryNotBeforeMillis is a lower bound on the next dial, and lastSelectedOrder is the primary
     * fairness key, where 0 means never selected.
     */
    private data class PeerState(
        var endpoint: LanPeerEndpoint,
        var firstSeenMillis: Long,
        var failureCount: Int = 0,
        var retryNotBeforeMillis: Long = 0L,
        var lastSelectedOrder: Long = 0L,
    )

    /**
     * Zero means no epoch has begun yet; nextDial and both authenticated-link paths refuse to act
     * while it is zero.
     */
    private var currentDiscoveryEpoch = 0L
    /**
     * Supplies attemptId for tokens; it wraps through nextSequence.
     */
    private var attemptSequence = 0L
    /**
     * Stamped into lastSelectedOrder, so a larger value means a more recent selection.
     */
    private var selectionSequence = 0L
    /**
     * Insertion order makes iteration, and therefore the order of cancelled tokens and removed
     * peers, deterministic.
     */
    private val peers = LinkedHashMap<String, PeerState>()
    private val pendingDials = LinkedHashMap<String, PendingDial>()
    private val activeLinks = LinkedHashMap<String, ActiveLink>()

    /**
     * Advances to a new discovery epoch and cancels dial attempts owned by the previous epoch.
     *
     * Returned tokens identify the cancelled dials.
     * Epochs must increase; a repeated or older value is ignored without changing state.
     */
    fun beginDiscoveryEpoch(epoch: Long): LanEpochAdvanceResult {
        require(epoch > 0L) { "discovery epoch must be positive" }
        // For example, with current epoch 5, a call with 5 or 4 returns advanced=false, and a call
        // with 6 cancels every pending dial. Peers and active links are kept in every case.
        if (epoch <= currentDiscoveryEpoch) return LanEpochAdvanceResult(advanced = false)
        // Tokens are copied out before the map is cleared, so the caller can still abort each
        // in-flight dial.
        val cancelledDials = pendingDials.values.map { it.token }
        pendingDials.clear()
        currentDiscoveryEpoch = epoch
        return LanEpochAdvanceResult(advanced = true, cancelledDials = cancelledDials)
    }

    /** Observes a discovery result, rejecting wrong context and self discovery. */
    fun observe(endpoint: LanPeerEndpoint): LanPeerObservationResult {
        // Checked first, so when the current epoch is 5, an endpoint from epoch 4 is rejected
        // before any identity or context check.
        if (endpoint.discoveryEpoch != currentDiscoveryEpoch) {
            return LanPeerObservationResult.REJECTED_STALE_EPOCH
        }
        if (endpoint.peerId == config.localPeerId) return LanPeerObservationResult.REJECTED_SELF
        if (
            endpoint.incidentNamespace != config.incidentNamespace ||
                endpoint.protocolVersion != config.protocolVersion
        ) {
            return LanPeerObservationResult.REJECTED_CONTEXT
        }

        val existing = peers[endpoint.peerId]
        if (existing == null) {
            peers[endpoint.peerId] =
                PeerState(endpoint = endpoint, firstSeenMillis = endpoint.observedAtMillis)
            return LanPeerObservationResult.ADDED
        }

        if (existing.endpoint.discoveryEpoch < endpoint.discoveryEpoch) {
            existing.endpoint = endpoint
            existing.firstSeenMillis = endpoint.observedAtMillis
            existing.failureCount = 0
            existing.retryNotBeforeMillis = 0L
            existing.lastSelectedOrder = 0L
            return LanPeerObservationResult.REPLACED_NEW_EPOCH
        }

        if (!existing.endpoint.samePublishedIdentity(endpoint)) {
            return LanPeerObservationResult.REJECTED_CONFLICT
        }

        // A refresh keeps firstSeenMillis, so repeated announcements do not restart the election
        // delay.
        existing.endpoint = existing.endpoint.mergeAddressCandidates(endpoint)
        return LanPeerObservationResult.REFRESHED
    }

    /** Selects at most one dial, fairly and without reserving anything when no eligible peer exists. */
    fun nextDial(nowMillis: Long): LanDialRequest? {
        require(nowMillis >= 0L) { "nowMillis must not be negative" }
        // Both active links and pending reservations count toward capacity; with a maximum of 2
        // and one of each, no dial is offered.
        if (currentDiscoveryEpoch == 0L || occupiedSlots() >= config.maximumConcurrentLinks) {
            return null
        }

        // Candidates are sorted by least recent selection first, then earliest eligibility, then
        // identity fields that make ties deterministic. For example, a never-selected peer (order
        // 0) wins over a peer selected at order 3, even if the other peer became eligible earlier.
        return peers
            .values
            .mapNotNull { state ->
                val endpoint = state.endpoint
                // Skips peers from an old epoch, peers already linked or reserved, and peers whose
                // last observation has gone stale.
                if (
                    endpoint.discoveryEpoch != currentDiscoveryEpoch ||
                        activeLinks.containsKey(endpoint.peerId) ||
                        pendingDials.containsKey(endpoint.peerId) ||
                        isStale(endpoint, nowMillis)
                ) {
                    return@mapNotNull null
                }

                val electionEligibleAt =
                    LanDialPolicy.eligibleAtMillis(
                        localPeerId = config.localPeerId,
                        remotePeerId = endpoint.peerId,
                        firstSeenMillis = state.firstSeenMillis,
                        passiveFallbackMillis = config.passiveDialFallbackMillis,
                    )
                // A peer can be dialled only after both the election delay and any failure backoff
                // have passed.
                val eligibleAt = maxOf(electionEligibleAt, state.retryNotBeforeMillis)
                if (eligibleAt > nowMillis) null else Triple(state, endpoint, eligibleAt)
            }
            .sortedWith(
                compareBy(
                    { it.first.lastSelectedOrder },
                    { it.third },
                    { it.second.peerId },
                    { it.second.instanceId },
                    { it.second.hostAddress },
                    { it.second.port },
                ),
            )
            .firstOrNull()
            ?.let { (state, endpoint, eligibleAt) ->
                attemptSequence = attemptSequence.nextSequence()
                selectionSequence = selectionSequence.nextSequence()
                // Stamping happens only for the winner, so a peer that was not picked keeps its
                // priority for the next call.
                state.lastSelectedOrder = selectionSequence
                val token =
                    LanDialToken(
                        discoveryEpoch = currentDiscoveryEpoch,
                        attemptId = attemptSequence,
                        peerId = endpoint.peerId,
                        instanceId = endpoint.instanceId,
                        hostAddress = endpoint.hostAddress,
                        port = endpoint.port,
                    )
                // The reservation takes a capacity slot until a matching callback,
                // forgetUnlinkedPeer or a new epoch releases it.
                pendingDials[endpoint.peerId] = PendingDial(token = token, endpoint = endpoint)
                LanDialRequest(
                    token = token,
                    endpoint = endpoint,
                    preferredDialer =
                        LanDialPolicy.shouldInitiate(config.localPeerId, endpoint.peerId),
                    eligibleAtMillis = eligibleAt,
                )
            }
    }

    /** Completes a reservation after a dial failure and schedules the next retry if it was current. */
    fun onDialFailed(token: LanDialToken, nowMillis: Long): LanDialCallbackDisposition {
        require(nowMillis >= 0L) { "nowMillis must not be negative" }
        val pending = pendingDials[token.peerId]
        // Equality rejects callbacks from superseded attempts; the epoch test also rejects tokens
        // issued before the last epoch change.
        if (pending?.token != token || token.discoveryEpoch != currentDiscoveryEpoch) {
            return LanDialCallbackDisposition.STALE_CALLBACK
        }

        // The slot is released before the peer lookup, so it frees up even when the peer entry no
        // longer exists.
        pendingDials.remove(token.peerId)
        val state = peers[token.peerId] ?: return LanDialCallbackDisposition.STALE_CALLBACK
        // The count before the increment is passed, so the first failure uses attempt 0; the
        // counter stops at Int.MAX_VALUE instead of overflowing.
        val failureNumber = state.failureCount
        if (state.failureCount < Int.MAX_VALUE) {
            state.failureCount += 1
        }
        // The key combines both peer IDs, so the same peer pair always supplies the same key.
        val delay =
            LanDialPolicy.retryDelayMillis(
                failureAttempt = failureNumber,
                initialBackoffMillis = config.initialBackoffMillis,
                maximumBackoffMillis = config.maximumBackoffMillis,
                stableKey = "${config.localPeerId}|${token.peerId}",
            )
        state.retryNotBeforeMillis = LanDialPolicy.saturatingAdd(nowMillis, delay)
        return LanDialCallbackDisposition.APPLIED
    }

    /** Admits an outbound connection after deterministic duplicate resolution. */
    fun onDialSucceeded(token: LanDialToken, linkId: Long): LanLinkRegistrationResult {
        require(linkId > 0L) { "linkId must be positive" }
        val pending = pendingDials[token.peerId]
        if (pending?.token != token || token.discoveryEpoch != currentDiscoveryEpoch) {
            return LanLinkRegistrationResult(LanLinkDisposition.STALE_CALLBACK)
        }
        // The reservation is consumed before arbitration, so a rejected duplicate still frees the
        // slot.
        pendingDials.remove(token.peerId)
        return registerLink(peerId = token.peerId, linkId = linkId, initiatedLocally = true)
    }

    /** Admits or replaces an inbound link for a peer known from the current discovery epoch. */
    fun onInboundLinkOpened(
        peerId: String,
        instanceId: String,
        linkId: Long,
        callbackEpoch: Long,
    ): LanLinkRegistrationResult {
        require(linkId > 0L) { "linkId must be positive" }
        val state = peers[peerId] ?: return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_UNKNOWN_PEER)
        // The inbound link must match the callback epoch, the current epoch and the discovered
        // instance; a link from a restarted peer instance is treated as stale.
        if (
            callbackEpoch != currentDiscoveryEpoch ||
                state.endpoint.discoveryEpoch != currentDiscoveryEpoch ||
                state.endpoint.instanceId != instanceId
        ) {
            return LanLinkRegistrationResult(LanLinkDisposition.STALE_CALLBACK)
        }
        return registerLink(peerId = peerId, linkId = linkId, initiatedLocally = false)
    }

    /**
     * Admits an authenticated inbound link.
     *
     * The `peerId` is validated as a protocol token. Unlike the preliminary path, the peer does not
     * have to be known from discovery.
     */
    fun onAuthenticatedInboundLinkOpened(
        peerId: String,
        linkId: Long,
        callbackEpoch: Long,
    ): LanLinkRegistrationResult {
        require(linkId > 0L) { "linkId must be positive" }
        // The peer ID is validated before any state is read, because this path can create a link
        // for a peer never seen in discovery.
        MeshLinkProtocol.requireValidToken(peerId, "peerId", MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES)
        if (callbackEpoch != currentDiscoveryEpoch || currentDiscoveryEpoch == 0L) {
            return LanLinkRegistrationResult(LanLinkDisposition.STALE_CALLBACK)
        }
        // A link claiming the local ID is refused instead of being registered as a peer.
        if (peerId == config.localPeerId) {
            return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_UNKNOWN_PEER)
        }
        // Unknown peers are admitted here, but a known peer from an older epoch is still refused
        // as stale inside registerLink.
        return registerLink(
            peerId = peerId,
            linkId = linkId,
            initiatedLocally = false,
            requireKnownPeer = false,
        )
    }

    /**
     * Records an authenticated link as the current route for [peerId].
     *
     * An existing link for the peer is replaced; a new link is admitted only while capacity remains.
     */
    fun onCurrentAuthenticatedLinkOpened(
        peerId: String,
        linkId: Long,
        callbackEpoch: Long,
    ): LanLinkRegistrationResult {
        require(linkId > 0L) { "linkId must be positive" }
        MeshLinkProtocol.requireValidToken(peerId, "peerId", MeshLinkProtocol.MAX_PEER_ID_UTF8_BYTES)
        if (
            callbackEpoch != currentDiscoveryEpoch ||
                currentDiscoveryEpoch == 0L ||
                peerId == config.localPeerId
        ) {
            return LanLinkRegistrationResult(LanLinkDisposition.STALE_CALLBACK)
        }

        val existing = activeLinks[peerId]
        // Only active links count here; pending reservations do not block a new authenticated
        // link, unlike in nextDial.
        if (existing == null && activeLinks.size >= config.maximumConcurrentLinks) {
            return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_MAX_LINKS)
        }

        // The reservation and backoff are cleared before the duplicate check, so even a repeated
        // report of the same link releases a pending dial.
        pendingDials.remove(peerId)
        peers[peerId]?.let(::resetPeerAfterLink)
        if (existing?.linkId == linkId) {
            return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_DUPLICATE)
        }
        // The link is always recorded as inbound, and it replaces any existing link without the
        // preference arbitration that registerLink applies.
        activeLinks[peerId] = ActiveLink(linkId = linkId, initiatedLocally = false)
        return if (existing == null) {
            LanLinkRegistrationResult(LanLinkDisposition.ACCEPTED)
        } else {
            LanLinkRegistrationResult(
                LanLinkDisposition.REPLACED_EXISTING,
                replacedLinkId = existing.linkId,
            )
        }
    }

    /** Removes a current link and starts a fresh quiet/backoff cycle. */
    fun onLinkClosed(peerId: String, linkId: Long, nowMillis: Long): Boolean {
        require(nowMillis >= 0L) { "nowMillis must not be negative" }
        val active = activeLinks[peerId] ?: return false
        // A close for a link that was already replaced is ignored, so the replacement stays
        // active.
        if (active.linkId != linkId) return false
        activeLinks.remove(peerId)
        peers[peerId]?.let { state ->
            if (state.endpoint.discoveryEpoch == currentDiscoveryEpoch) {
                // Restarting firstSeenMillis at the close time restarts the election delay, and
                // setting retryNotBeforeMillis to now clears any later backoff; peers from an old
                // epoch are left for removeStalePeers.
                state.firstSeenMillis = nowMillis
                state.failureCount = 0
                state.retryNotBeforeMillis = nowMillis
            }
        }
        return true
    }

    /** Discards unlinked peers that belong to an earlier epoch or have gone stale. */
    fun removeStalePeers(nowMillis: Long): Set<String> {
        require(nowMillis >= 0L) { "nowMillis must not be negative" }
        val removed = mutableSetOf<String>()
        val iterator = peers.entries.iterator()
        while (iterator.hasNext()) {
            val (peerId, state) = iterator.next()
            // Peers with an active link or a pending reservation are never removed, even when they
            // are stale or from an old epoch.
            if (
                !activeLinks.containsKey(peerId) &&
                    !pendingDials.containsKey(peerId) &&
                    (state.endpoint.discoveryEpoch != currentDiscoveryEpoch || isStale(state.endpoint, nowMillis))
            ) {
                iterator.remove()
                removed += peerId
            }
        }
        return removed
    }

    fun activePeerIds(): Set<String> = activeLinks.keys.toSet()

    fun pendingPeerIds(): Set<String> = pendingDials.keys.toSet()

    /** Returns the peer's endpoint only if it belongs to the current epoch. */
    fun discoveryEndpoint(peerId: String): LanPeerEndpoint? =
        peers[peerId]?.endpoint?.takeIf { it.discoveryEpoch == currentDiscoveryEpoch }

    /** Forgets an unlinked peer and returns its pending token, if any. */
    fun forgetUnlinkedPeer(peerId: String): LanDialToken? {
        // Linked peers are kept; otherwise both the reservation and the peer entry are dropped.
        if (activeLinks.containsKey(peerId)) return null
        val cancelled = pendingDials.remove(peerId)?.token
        peers.remove(peerId)
        return cancelled
    }

    fun retryNotBeforeMillis(peerId: String): Long? = peers[peerId]?.retryNotBeforeMillis

    fun discoveryEpoch(): Long = currentDiscoveryEpoch

    private fun registerLink(
        peerId: String,
        linkId: Long,
        initiatedLocally: Boolean,
        requireKnownPeer: Boolean = true,
    ): LanLinkRegistrationResult {
        val state = peers[peerId]
        if (requireKnownPeer && state == null) {
            return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_UNKNOWN_PEER)
        }
        // A missing state passes this check only when requireKnownPeer is false.
        if (state != null && state.endpoint.discoveryEpoch != currentDiscoveryEpoch) {
            return LanLinkRegistrationResult(LanLinkDisposition.STALE_CALLBACK)
        }
        val existing = activeLinks[peerId]
        if (existing != null) {
            if (existing.linkId == linkId) {
                return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_DUPLICATE)
            }
            // For example, if shouldInitiate says the local side should dial, a new outbound link
            // replaces an existing inbound one. Two links in the same direction keep the first,
            // and the second is rejected as a duplicate.
            val preferredInitiation = LanDialPolicy.shouldInitiate(config.localPeerId, peerId)
            val newIsPreferred = initiatedLocally == preferredInitiation
            val existingIsPreferred = existing.initiatedLocally == preferredInitiation
            if (newIsPreferred && !existingIsPreferred) {
                activeLinks[peerId] = ActiveLink(linkId, initiatedLocally)
                pendingDials.remove(peerId)
                state?.let(::resetPeerAfterLink)
                return LanLinkRegistrationResult(
                    LanLinkDisposition.REPLACED_EXISTING,
                    replacedLinkId = existing.linkId,
                )
            }
            return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_DUPLICATE)
        }

        // Only active links are counted here, because this peer's own reservation is removed on
        // the next accepted line.
        if (activeLinks.size >= config.maximumConcurrentLinks) {
            return LanLinkRegistrationResult(LanLinkDisposition.REJECTED_MAX_LINKS)
        }

        activeLinks[peerId] = ActiveLink(linkId, initiatedLocally)
        pendingDials.remove(peerId)
        state?.let(::resetPeerAfterLink)
        return LanLinkRegistrationResult(LanLinkDisposition.ACCEPTED)
    }

    private fun resetPeerAfterLink(state: PeerState) {
        state.failureCount = 0
        state.retryNotBeforeMillis = 0L
    }

    private fun occupiedSlots(): Int = activeLinks.size + pendingDials.size

    /**
     * If the clock reads earlier than the observation, the peer is never stale. With observedAt
     * 1000 and a 500 ms limit, a time of 1500 is fresh and 1501 is stale.
     */
    private fun isStale(endpoint: LanPeerEndpoint, nowMillis: Long): Boolean =
        nowMillis >= endpoint.observedAtMillis &&
            nowMillis - endpoint.observedAtMillis > config.peerStaleAfterMillis

    /**
     * Wrapping goes to 1, never 0, so a selected peer can never look never-selected.
     */
    private fun Long.nextSequence(): Long = if (this == Long.MAX_VALUE) 1L else this + 1L
}
