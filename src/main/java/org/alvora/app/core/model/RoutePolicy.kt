package org.alvora.app.core.model

/**
 * Transport-independent message routing policy. It formalizes the hop,
 * relay, store-and-forward and gateway semantics shared by all chat modes.
 */
data class RoutePolicy private constructor(
    val mode: ChatMode,
    val maxHops: Int,
) {
    /** Relaying is allowed in every mode except DIRECT. */
    val allowsRelay: Boolean get() = mode != ChatMode.DIRECT

    /** Messages are always kept locally for later forwarding. */
    val storeAndForward: Boolean get() = true

    /** Only SERVER routes need a gateway. */
    val requiresGateway: Boolean get() = mode == ChatMode.SERVER

    /**
     * Whether a carrier at [currentHopCount] may be transferred under this policy.
     * DIRECT transfers are only allowed on the first hop to the final recipient.
     */
    fun permitsTransfer(destinationReached: Boolean, currentHopCount: Int): Boolean {
        // Hop counts are zero-based, so a count below 0 or at maxHops is rejected. With DIRECT's
        // maxHops=1 only hop 0 passes.
        if (currentHopCount !in 0 until maxHops) return false
        return when (mode) {
            // DIRECT permits a transfer only when the carrier has not hopped yet and it reaches
            // the final recipient.
            ChatMode.DIRECT -> currentHopCount == 0 && destinationReached
            ChatMode.PASSIVE, ChatMode.SERVER -> true
        }
    }

    /**
     * Returns whether an intermediate node may forward a carrier at
     * [currentHopCount].
     */
    fun permitsRelay(currentHopCount: Int): Boolean =
        allowsRelay && currentHopCount in 0 until maxHops

    fun validateTarget(target: MessageTarget) {
        val valid = when (mode) {
            ChatMode.DIRECT -> target is MessageTarget.Node
            ChatMode.PASSIVE -> target is MessageTarget.Node || target == MessageTarget.Broadcast
            ChatMode.SERVER -> target is MessageTarget.Server ||
                target is MessageTarget.Node ||
                target == MessageTarget.Broadcast
        }
        // An invalid target throws IllegalArgumentException. It does not return a flag.
        require(valid) { "${target.type} is not valid for $mode chat" }
    }

    companion object {
        const val MAX_SUPPORTED_HOPS = 32
        const val DEFAULT_MESH_HOPS = 16

        fun direct() = RoutePolicy(ChatMode.DIRECT, maxHops = 1)

        fun passive(maxHops: Int = DEFAULT_MESH_HOPS): RoutePolicy =
            mesh(ChatMode.PASSIVE, maxHops)

        fun server(maxHops: Int = DEFAULT_MESH_HOPS): RoutePolicy =
            mesh(ChatMode.SERVER, maxHops)

        /**
         * DIRECT must carry exactly 1 on the wire. Other modes go through mesh's 2..32 check, so
         * bad peer values throw.
         */
        fun fromWire(mode: ChatMode, maxHops: Int): RoutePolicy = when (mode) {
            ChatMode.DIRECT -> {
                require(maxHops == 1) { "DIRECT messages must have maxHops=1" }
                direct()
            }
            ChatMode.PASSIVE -> passive(maxHops)
            ChatMode.SERVER -> server(maxHops)
        }

        private fun mesh(mode: ChatMode, maxHops: Int): RoutePolicy {
            // A floor of 2 means every mesh policy allows at least one relay hop beyond the
            // sender.
            require(maxHops in 2..MAX_SUPPORTED_HOPS) { "$mode maxHops must be in 2..32" }
            return RoutePolicy(mode, maxHops)
        }
    }
}
