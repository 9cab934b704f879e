/*
 * Implements the mesh gateway by forwarding to a CommandServerClient bound to a single endpoint,
 * which must equal ControlCenterSettings.baseUrl. Each push or poll checks the availability flag,
 * runs ensurePresence, then checks the flag again, because ensurePresence suspends and the flag
 * can switch off meanwhile. ensurePresence runs under a mutex: it registers once, sends periodic
 * heartbeats and renews a gateway lease, updating lease and contact-time state that
 * reachabilityState reads. push uses the v2 bundle API when the client supports trusted evidence
 * and legacy v1 sends otherwise. Evidence polls turn signed server receipts and tombstones into
 * mesh DeliveryReceipts. updateAvailability and close reset the shared state.
 */
package org.alvora.app.runtime

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.alvora.app.core.gateway.BundleSendResult
import org.alvora.app.core.gateway.CommandServerClient
import org.alvora.app.core.gateway.ControlCenterSignatureVerifier
import org.alvora.app.core.gateway.GatewayLease
import org.alvora.app.core.gateway.GatewayReachability
import org.alvora.app.core.gateway.ServerEvidencePollResult
import org.alvora.app.core.gateway.ServerReachability
import org.alvora.app.core.gateway.ServerReceipt
import org.alvora.app.core.gateway.ServerReceiptPollResult
import org.alvora.app.core.gateway.ServerTombstonePollResult
import org.alvora.app.core.gateway.TelemetryEvent
import org.alvora.app.core.gateway.TelemetryPayload
import org.alvora.app.core.gateway.incidentIdForNamespace
import org.alvora.app.core.gateway.toAckStage
import org.alvora.app.core.gateway.toReceiptObjective
import org.alvora.app.core.mesh.GatewayCommand
import org.alvora.app.core.mesh.GatewayCommandAckStatus
import org.alvora.app.core.mesh.GatewayEvidencePollResult
import org.alvora.app.core.mesh.GatewayInboundFrame
import org.alvora.app.core.mesh.GatewayOutboundFrame
import org.alvora.app.core.mesh.GatewayPollResult
import org.alvora.app.core.mesh.GatewayPushResult
import org.alvora.app.core.mesh.GatewayReceiptEvidence
import org.alvora.app.core.mesh.GatewayTombstoneEvidence
import org.alvora.app.core.mesh.MeshGateway
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.NodeId

/**
 * Mesh gateway that relays frames, commands and server evidence through the fixed control-center
 * HTTP client.
 */
class CommandServerGateway(
    private val localPublicNodeId: String,
    private val localWireNodeId: String,
    private val nodeName: String,
    private val appVersion: String,
    private val capabilitiesProvider: () -> String,
    private val endpoint: String,
    sharedSecret: ByteArray,
    initiallyAvailable: Boolean,
    receiptSignatureVerifier: ControlCenterSignatureVerifier? = null,
    private val client: CommandServerClient = CommandServerClient(
        sharedSecret = sharedSecret,
        receiptSignatureVerifier = receiptSignatureVerifier,
    ),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : MeshGateway, AutoCloseable {
    // Atomic so that updateAvailability can tell a real transition from a repeated value by using
    // getAndSet.
    private val available = AtomicBoolean(initiallyAvailable)
    // Kept only while usable: usableLease clears it as soon as it has expired or the gateway is
    // unavailable.
    @Volatile private var currentLease: GatewayLease? = null
    // Zero means no heartbeat yet, which forces one on the next ensurePresence.
    @Volatile private var lastHeartbeatMillis = 0L
    // Time of the last successful heartbeat or lease grant. Zero means no known contact, so
    // reachabilityState cannot report STORE_ONLY.
    @Volatile private var lastServerContactMillis = 0L
    // Read and written only inside presenceMutex. It is set after the first successful register
    // and never cleared here, so later availability changes do not re-register.
    private var registered = false
    // Serialises ensurePresence so that concurrent pushes and polls do not register or heartbeat
    // twice.
    private val presenceMutex = Mutex()

    init {
        // Construction throws IllegalArgumentException for any endpoint other than the configured
        // base URL.
        require(endpoint == ControlCenterSettings.baseUrl) {
            "Only the configured AlvoRa control center is allowed"
        }
    }

    override val isAvailable: Boolean get() = available.get()

    // Returns true only when the value actually changed.
    fun updateAvailability(value: Boolean): Boolean {
        val changed = available.getAndSet(value) != value
        if (!changed) return false
        if (value) {
            // Coming online clears the heartbeat time so that the next ensurePresence sends a
            // heartbeat at once.
            lastHeartbeatMillis = 0L
        } else {
            // Going offline drops the lease and the contact time, so reachabilityState falls to
            // UNKNOWN, and cancels client requests already in flight.
            currentLease = null
            lastServerContactMillis = 0L
            cancelInFlight()
        }
        return true
    }

    override suspend fun push(frame: GatewayOutboundFrame): GatewayPushResult {
        // Unavailability is reported as Retryable, not Rejected, so the frame can be sent again
        // once the network returns.
        if (!isAvailable) return unavailablePushResult()
        // A presence failure (register, heartbeat) is also Retryable. A lease failure alone does
        // not reach here, because ensurePresence still succeeds in that case.
        ensurePresence().onFailure {
            return GatewayPushResult.Retryable(
                "Control-center presence failed: ${it.safeMessage()}",
            )
        }
        // Checked again because availability may have switched off while ensurePresence was
        // suspended.
        if (!isAvailable) return unavailablePushResult()
        // eventOrNull yields null for frames that are not telemetry. A thrown error marks a
        // malformed envelope and rejects the frame permanently.
        val telemetry = runCatching {
            TelemetryGatewayRouter.eventOrNull(frame, localPublicNodeId, localWireNodeId)
        }.getOrElse { error ->
            return GatewayPushResult.Rejected("Malformed telemetry envelope: ${error.safeMessage()}")
        }
        // The original sender's wire UUID must map to a public node id, or the frame is rejected
        // and not retried.
        val senderPublicNodeId = runCatching {
            CommandServerClient.publicNodeIdForWireUuid(frame.senderNodeId.value)
        }.getOrElse {
            return GatewayPushResult.Rejected("Original sender is not a canonical wire identity")
        }
        // Without trusted-evidence support the legacy v1 endpoints are used.
        if (!client.supportsTrustedEvidence()) {
            return pushLegacyV1(frame, telemetry, senderPublicNodeId)
        }
        val accepted = when (
            val sendResult = client.sendBundleV2(
                endpoint,
                CommandServerClient.BundleOutbound(
                    messageId = frame.messageId.toString(),
                    localPublicNodeId = localPublicNodeId,
                    localWireNodeId = localWireNodeId,
                    senderPublicNodeId = senderPublicNodeId,
                    senderWireNodeId = frame.senderNodeId.value,
                    senderName = frame.senderName,
                    incidentId = incidentIdForNamespace(frame.incidentNamespace),
                    priority = frame.priority,
                    createdAtMillis = frame.createdAtMillis,
                    encryptedFrame = frame.frameCopy(),
                ),
            )
        ) {
            is BundleSendResult.Accepted -> sendResult
            is BundleSendResult.Retryable -> return GatewayPushResult.Retryable(sendResult.detail)
            is BundleSendResult.Rejected -> return GatewayPushResult.Rejected(sendResult.detail)
            // When the client claims trusted-evidence support, a server without v2 is rejected
            // rather than served over v1.
            BundleSendResult.V2Unsupported ->
                return GatewayPushResult.Rejected(
                    "Pinned control-center v2 bundle API is unavailable; refusing legacy downgrade",
                )
        }
        // Telemetry is also sent to its dedicated endpoint after the bundle was accepted. A
        // failure there replaces the bundle's acceptance with Retryable or Rejected, even though
        // the bundle has already been stored.
        if (telemetry != null) {
            when (val result = sendSpecializedTelemetry(telemetry)) {
                is CommandServerClient.SendResult.Accepted -> Unit
                is CommandServerClient.SendResult.Retryable -> return GatewayPushResult.Retryable(result.detail)
                is CommandServerClient.SendResult.Rejected -> return GatewayPushResult.Rejected(result.detail)
            }
        }
        // True only if the server's tombstone reports safeToPurge, or the receipt is both terminal
        // and safeToApply. For example, a terminal receipt without safeToApply gives
        // Accepted(false).
        val safelyConsumed = accepted.tombstone?.safeToPurge == true ||
            (accepted.receipt.terminal && accepted.receipt.safeToApply)
        return GatewayPushResult.Accepted(safelyConsumed)
    }

    // Non-topology telemetry goes through sendTelemetry alone. Topology telemetry and ordinary
    // frames go as an Outbound that carries the frame plus originalText as publicText, or an empty
    // string when that text is null.
    private suspend fun pushLegacyV1(
        frame: GatewayOutboundFrame,
        telemetry: TelemetryEvent?,
        senderPublicNodeId: String,
    ): GatewayPushResult = if (telemetry != null && telemetry.payload !is TelemetryPayload.Topology) {
        client.sendTelemetry(endpoint, telemetry).toGatewayPushResult()
    } else {
        client.send(
            endpoint,
            CommandServerClient.Outbound(
                messageId = frame.messageId.toString(),
                clientId = localPublicNodeId,
                deviceUid = localWireNodeId,
                senderUid = senderPublicNodeId,
                senderDeviceUid = frame.senderNodeId.value,
                senderName = frame.senderName,
                priority = frame.priority,
                createdAtMillis = frame.createdAtMillis,
                encryptedFrame = frame.frameCopy(),
                publicText = frame.originalText.orEmpty(),
            ),
        ).toGatewayPushResult()
    }

    // Topology events get their uploader lease route rebuilt from the current reachabilityState at
    // send time. Other telemetry is sent unchanged.
    private suspend fun sendSpecializedTelemetry(
        telemetry: TelemetryEvent,
    ): CommandServerClient.SendResult {
        if (telemetry.payload is TelemetryPayload.Topology) {
            val refreshed = TelemetryGatewayRouter.withCurrentUploaderLeaseRoute(
                event = telemetry,
                state = reachabilityState(),
                nowMillis = clock(),
            )
            return client.sendTopology(endpoint, refreshed)
        }
        return client.sendTelemetry(endpoint, telemetry)
    }

    // Same availability and presence steps as push, but failures are returned as Result.failure.
    // The onFailure rethrows CancellationException so that runCatching does not swallow coroutine
    // cancellation.
    suspend fun pollServerReceipts(
        cursor: String,
        messageId: String? = null,
    ): Result<ServerReceiptPollResult> = runCatching {
        if (!isAvailable) throw gatewaySendUnavailable()
        ensurePresence().getOrThrow()
        if (!isAvailable) throw gatewaySendUnavailable()
        client.pollReceipts(endpoint, localPublicNodeId, localWireNodeId, cursor, messageId).getOrThrow()
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }

    // Fails unless the client verifies signatures and this receipt is flagged safeToApply, so only
    // verified receipts become mesh DeliveryReceipts.
    fun verifiedMeshReceipt(receipt: ServerReceipt): Result<DeliveryReceipt> = runCatching {
        require(client.supportsTrustedEvidence()) {
            "Pinned control-center receipt verification is not configured"
        }
        require(receipt.safeToApply) { "Server receipt signature is not pinned and verified" }
        val messageId = UUID.fromString(receipt.subjectId)
        // UUID.fromString also accepts non-canonical text such as upper-case hex. toString is
        // lower-case canonical, so the round-trip comparison rejects any other spelling.
        require(messageId.toString() == receipt.subjectId) { "Server receipt subject is not a mesh UUID" }
        // This node is recorded as reporter. The server's issue time in seconds is converted to
        // millis by the client.
        DeliveryReceipt(
            originalMessageId = messageId,
            originalMode = ChatMode.SERVER,
            stage = receipt.stage.toAckStage(),
            reporterId = NodeId(localWireNodeId),
            reporterName = nodeName,
            timestampMillis = client.serverEvidenceTimestampMillis(receipt.issuedAtSeconds),
            payloadHash = receipt.payloadHash,
            issuerId = NodeId(receipt.mappedIssuerNodeId),
            issuerSequence = receipt.sequence,
            objective = receipt.deliveryObjective.toReceiptObjective(),
        )
    }

    suspend fun pollServerTombstones(
        cursor: String,
        messageId: String? = null,
    ): Result<ServerTombstonePollResult> = runCatching {
        if (!isAvailable) throw gatewaySendUnavailable()
        ensurePresence().getOrThrow()
        if (!isAvailable) throw gatewaySendUnavailable()
        client.pollTombstones(endpoint, localPublicNodeId, localWireNodeId, cursor, messageId).getOrThrow()
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }

    suspend fun pollServerEvidence(
        receiptCursor: String,
        tombstoneCursor: String,
        messageId: String? = null,
    ): Result<ServerEvidencePollResult> = runCatching {
        // Receipts are polled first and then tombstones, each running its own presence step. If
        // either fails, the whole result fails and nothing is returned from either poll.
        val receipts = pollServerReceipts(receiptCursor, messageId).getOrThrow()
        val purgeable = pollServerTombstones(tombstoneCursor, messageId).getOrThrow()
        ServerEvidencePollResult(receipts, purgeable)
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }

    // Unlike the Result-returning polls, this throws: IllegalStateException when unavailable, or
    // the client's error from presence or polling.
    override suspend fun poll(cursor: String, commandCursor: String): GatewayPollResult {
        check(isAvailable) { gatewaySendUnavailable().message.orEmpty() }
        ensurePresence().getOrThrow()
        check(isAvailable) { gatewaySendUnavailable().message.orEmpty() }
        val frames = client.pollFrames(
            endpoint = endpoint,
            localPublicNodeId = localPublicNodeId,
            localWireNodeId = localWireNodeId,
            cursor = cursor,
        ).getOrThrow()
        // Commands are fetched after frames. A command-poll failure throws, and the frames already
        // fetched are discarded.
        val commands = client.pollCommands(
            endpoint = endpoint,
            localPublicNodeId = localPublicNodeId,
            localWireNodeId = localWireNodeId,
            cursor = commandCursor,
        ).getOrThrow()
        // Both cursors come straight from the server responses, so the caller advances them only
        // when both polls succeeded.
        return GatewayPollResult(
            cursor = frames.cursor,
            frames = frames.messages.map {
                GatewayInboundFrame(
                    sequence = it.sequence,
                    encryptedFrame = it.encryptedFrame,
                )
            },
            commandCursor = commands.cursor,
            commands = commands.commands.map { command ->
                GatewayCommand(
                    sequence = command.sequence,
                    commandId = command.commandId,
                    targetPublicNodeId = command.targetPublicNodeId,
                    targetWireNodeId = command.targetWireNodeId?.let(::NodeId),
                    text = command.text,
                    priority = command.priority,
                    createdAtMillis = command.createdAtMillis,
                    expiresAtMillis = command.expiresAtMillis,
                    leaseId = command.leaseId,
                    leaseUntilMillis = command.leaseUntilMillis,
                )
            },
        )
    }

    override suspend fun acknowledgeCommand(
        command: GatewayCommand,
        status: GatewayCommandAckStatus,
        detail: String?,
        retryable: Boolean?,
    ): Result<Unit> {
        // Only availability is checked here. No presence step runs before the acknowledgement.
        if (!isAvailable) return Result.failure(gatewaySendUnavailable())
        return client.acknowledgeCommand(
            endpoint = endpoint,
            localPublicNodeId = localPublicNodeId,
            localWireNodeId = localWireNodeId,
            commandId = command.commandId,
            leaseId = command.leaseId,
            status = status.wireValue,
            detail = detail,
            retryable = retryable,
        )
    }

    override fun cancelInFlight() {
        client.cancelInFlight()
    }

    override fun supportsTrustedEvidence(): Boolean = client.supportsTrustedEvidence()

    override suspend fun pollEvidence(
        receiptCursor: String,
        tombstoneCursor: String,
    ): GatewayEvidencePollResult {
        // Throws IllegalStateException when verification is not configured, before any network
        // call.
        check(supportsTrustedEvidence()) {
            "Pinned control-center receipt verification is not configured"
        }
        val evidence = pollServerEvidence(receiptCursor, tombstoneCursor).getOrThrow()
        return GatewayEvidencePollResult(
            receiptCursor = evidence.receipts.nextCursor,
            receipts = evidence.receipts.receipts.map {
                // A single unverified receipt throws for the whole batch, so the new cursor is
                // never returned past it.
                require(it.safeToApply) { "Unverified receipt cannot advance its cursor" }
                GatewayReceiptEvidence(it.incidentId, verifiedMeshReceipt(it).getOrThrow())
            },
            tombstoneCursor = evidence.tombstones.nextCursor,
            tombstones = evidence.tombstones.tombstones.map {
                // Same rule for tombstones: any unverified entry fails the batch and keeps the
                // tombstone cursor unchanged.
                require(it.safeToPurge) { "Unverified tombstone cannot advance its cursor" }
                GatewayTombstoneEvidence(
                    incidentId = it.incidentId,
                    receipt = verifiedMeshReceipt(it.receipt).getOrThrow(),
                    retainUntilMillis = client.serverEvidenceTimestampMillis(it.retainUntilSeconds),
                )
            },
        )
    }

    // Marks the gateway unavailable and drops the lease before closing the client, so later calls
    // fail the availability check.
    override fun close() {
        available.set(false)
        currentLease = null
        lastServerContactMillis = 0L
        client.close()
    }

    // LEASED when a usable lease exists. STORE_ONLY when available and the last contact lies
    // within 90 s and not in the future. UNKNOWN otherwise. For example, contact at 1,000,000 with
    // now 1,090,000 gives a 90,000 difference and STORE_ONLY, while now 1,090,001 gives UNKNOWN.
    // usableLease may clear currentLease as a side effect.
    fun reachabilityState(nowMillis: Long = clock()): GatewayReachabilityState {
        val lease = usableLease(nowMillis)
        val serverReachability = when {
            lease != null -> ServerReachability.LEASED
            isAvailable && lastServerContactMillis > 0L &&
                nowMillis >= lastServerContactMillis &&
                nowMillis - lastServerContactMillis <= SERVER_CONTACT_FRESHNESS_MILLIS -> ServerReachability.STORE_ONLY
            else -> ServerReachability.UNKNOWN
        }
        // Gateway reachability depends on the availability flag alone. serverReachable repeats the
        // LEASED or STORE_ONLY conditions above.
        return GatewayReachabilityState(
            gatewayReachability = if (isAvailable) GatewayReachability.LIVE else GatewayReachability.DTN,
            serverReachability = serverReachability,
            leaseId = lease?.leaseId,
            leaseExpiresAtMillis = lease?.expiresAtMillis,
            leaseExpiresAtServerSeconds = lease?.expiresAtServerSeconds,
            serverReachable = lease != null ||
                (isAvailable && lastServerContactMillis > 0L &&
                    nowMillis >= lastServerContactMillis &&
                    nowMillis - lastServerContactMillis <= SERVER_CONTACT_FRESHNESS_MILLIS),
        )
    }

    private suspend fun ensurePresence(): Result<Unit> = presenceMutex.withLock {
        // Checked under the lock so that a gateway turned off while waiting for the mutex does no
        // network work.
        if (!isAvailable) return@withLock Result.failure(gatewaySendUnavailable())
        // Built on every call so that capabilitiesProvider is read fresh for both register and
        // heartbeat.
        val registration = CommandServerClient.NodeRegistration(
            clientId = localPublicNodeId,
            deviceUid = localWireNodeId,
            name = nodeName,
            appVersion = appVersion,
            capabilities = capabilitiesProvider(),
        )
        if (!registered) {
            // On failure registered stays false, so registration is retried on the next call.
            client.register(endpoint, registration).onFailure { return@withLock Result.failure(it) }
            registered = true
        }
        if (!isAvailable) return@withLock Result.failure(gatewaySendUnavailable())
        val now = clock()
        val v2Available = client.supportsTrustedEvidence()
        // Leases are tracked only on the v2 path. Without it renewalDue is false and no lease is
        // requested.
        val lease = if (v2Available) usableLease(now) else null
        // Renewal is due with no usable lease, when the clock is earlier than the issue time, or
        // 45 s after issue. For example, a lease issued at 0 is renewed at 45,000 even if still
        // valid.
        val renewalDue = v2Available && (
            lease == null ||
                now < lease.issuedAtMillis ||
                now - lease.issuedAtMillis >= LEASE_REFRESH_INTERVAL_MILLIS
            )
        // A heartbeat is due if none was sent yet, if the clock went backwards, if 30 s have
        // passed, or whenever a lease renewal is due. For example, with the last heartbeat at
        // 100,000 and now 125,000, none is due unless renewal is.
        val heartbeatDue = lastHeartbeatMillis == 0L ||
            now < lastHeartbeatMillis ||
            now - lastHeartbeatMillis >= HEARTBEAT_INTERVAL_MILLIS ||
            renewalDue
        if (heartbeatDue) {
            client.heartbeat(
                endpoint,
                CommandServerClient.Heartbeat(
                    registration = registration,
                    networkValidated = true,
                    gatewayAvailable = true,
                    online = true,
                    null,
                ),
            ).onFailure { return@withLock Result.failure(it) }
            // The timestamps advance only after a successful heartbeat, so a failure leaves the
            // next call due again.
            lastHeartbeatMillis = now
            lastServerContactMillis = now
        }
        // Availability is checked again because the heartbeat suspended.
        if (renewalDue && isAvailable) {
            val leaseResult = client.acquireGatewayLease(
                endpoint = endpoint,
                localPublicNodeId = localPublicNodeId,
                localWireNodeId = localWireNodeId,
            )
            leaseResult.onSuccess {
                currentLease = it
                lastServerContactMillis = now
            }.onFailure {
                // A failed renewal keeps a lease that is still usable and clears it otherwise. The
                // presence step still succeeds.
                if (usableLease(now) == null) currentLease = null
            }
        }
        Result.success(Unit)
    }

    // Has the side effect of clearing currentLease when the lease has expired or the gateway is
    // unavailable.
    private fun usableLease(nowMillis: Long): GatewayLease? {
        val lease = currentLease ?: return null
        return if (isAvailable && lease.isUsableAt(nowMillis)) {
            lease
        } else {
            currentLease = null
            null
        }
    }

    // push reports unavailability as Retryable, while the polls throw gatewaySendUnavailable with
    // the same detail.
    private fun unavailablePushResult() =
        GatewayPushResult.Retryable(GATEWAY_UNAVAILABLE_DETAIL)

    private fun requireAvailable() {
        check(isAvailable) { gatewaySendUnavailable().message.orEmpty() }
    }

    private fun gatewaySendUnavailable() =
        IllegalStateException(GATEWAY_UNAVAILABLE_DETAIL)

    private companion object {
        // A heartbeat is sent every 30 s.
        const val HEARTBEAT_INTERVAL_MILLIS = 30_000L
        // Renewal starts 45 s after a lease is issued.
        const val LEASE_REFRESH_INTERVAL_MILLIS = 45_000L
        // Contact counts as fresh for 90 s, which is three heartbeat intervals.
        const val SERVER_CONTACT_FRESHNESS_MILLIS = 90_000L
        const val GATEWAY_UNAVAILABLE_DETAIL = "No validated Internet is available"
    }
}

/**
 * Maps the v1 result one-to-one, passing the delivered flag through as Accepted's flag.
 */
private fun CommandServerClient.SendResult.toGatewayPushResult(): GatewayPushResult =
    when (this) {
        is CommandServerClient.SendResult.Accepted -> GatewayPushResult.Accepted(delivered = delivered)
        is CommandServerClient.SendResult.Retryable -> GatewayPushResult.Retryable(detail = detail)
        is CommandServerClient.SendResult.Rejected -> GatewayPushResult.Rejected(detail = detail)
    }
