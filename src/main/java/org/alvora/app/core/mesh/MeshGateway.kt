package org.alvora.app.core.mesh

/**
 * Apart from push, members default to an available gateway that cancels nothing, polls no frames,
 * offers no trusted evidence and acknowledges every command as successful.
 */
interface MeshGateway {
    val isAvailable: Boolean get() = true

    fun cancelInFlight() = Unit

    /**
     * Poll non-evidence bundle/note frames plus command dispositions for one
     * incident namespace. The default returns no frames and keeps the cursors.
     */
    suspend fun poll(cursor: String, commandCursor: String = ""): GatewayPollResult =
        GatewayPollResult(cursor, emptyList(), commandCursor)

    /**
     * Whether this gateway offers trusted evidence routes. Off by default.
     */
    fun supportsTrustedEvidence(): Boolean = false

    /** Poll receipts and tombstones. The default returns none and keeps the cursors. */
    suspend fun pollEvidence(
        receiptCursor: String,
        tombstoneCursor: String,
    ): GatewayEvidencePollResult =
        GatewayEvidencePollResult(receiptCursor, emptyList(), tombstoneCursor, emptyList())

    /**
     * Acknowledge the terminal disposition of a gateway command. The default
     * reports success without doing anything.
     */
    suspend fun acknowledgeCommand(
        command: GatewayCommand,
        status: GatewayCommandAckStatus,
        detail: String? = null,
        retryable: Boolean? = null,
    ): Result<Unit> = Result.success(Unit)

    /**
     * The only member without a default, so every implementation must supply it.
     */
    suspend fun push(frame: GatewayOutboundFrame): GatewayPushResult
}
