/*
 * Decides which stored bundles go to which peer, how an inbound mesh message is handled, where
 * delivery receipts travel back, and whether a receipt belongs to its original message.
 * shouldOffer filters outgoing bundles for each peer. inspectInbound checks the sender, hop count,
 * timestamp and expiry, then picks a disposition from the mode and target. receiptReturnRoute
 * chooses the reply path. receiptMatchesOriginal combines receiptStageMatchesDirection with checks
 * on issuer, reporter, payload hash and a time window. The object holds no mutable state, and the
 * clamping helpers keep time bounds from wrapping around.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.MeshMessage
import org.alvora.app.core.model.MessageTarget
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.RoutePolicy
import org.alvora.app.core.store.StoredBundle

object MeshRouting {
    /**
     * A receipt at a server-authority stage passes only when its issuer id equals exactly this
     * string.
     */
    private const val COMMAND_SERVER_ISSUER_ID = "command-server"

    /**
     * DIRECT bundles are offered only from the origin (hop 0) and only to the peer named as
     * target. PASSIVE and SERVER bundles go to any peer while hop budget remains. Example:
     * hopCount 3 with maxHops 3 returns false whatever the mode.
     */
    fun shouldOffer(bundle: StoredBundle, peerId: String): Boolean {
        if (bundle.hopCount >= bundle.maxHops) return false
        return when (bundle.mode) {
            ChatMode.DIRECT -> bundle.hopCount == 0 && bundle.targetValue == peerId
            ChatMode.PASSIVE,
            ChatMode.SERVER -> true
        }
    }

    fun inspectInbound(
        message: MeshMessage,
        observedHopCount: Int,
        localNodeId: NodeId,
        gatewayAvailable: Boolean,
        nowMillis: Long,
        maxFutureClockSkewMillis: Long
    ): InboundRoutingDecision {
        if (message.senderId == localNodeId) {
            return InboundRoutingDecision.Reject("Own message returned through the mesh")
        }
        // Hop 0 is rejected because a received message has crossed at least one link. With maxHops
        // 4, only observed counts 1 to 4 get past this check.
        if (observedHopCount !in 1..message.routePolicy.maxHops) {
            return InboundRoutingDecision.Reject("Hop count violates the authenticated route limit")
        }
        // Clamps the bound so that a huge skew cannot overflow to a negative value, which would
        // reject every message.
        val latestAllowedCreation = if (nowMillis > Long.MAX_VALUE - maxFutureClockSkewMillis) {
            Long.MAX_VALUE
        } else {
            nowMillis + maxFutureClockSkewMillis
        }
        if (message.createdAtMillis > latestAllowedCreation) {
            return InboundRoutingDecision.Reject("Message timestamp is too far in the future")
        }
        if (message.isExpired(nowMillis)) {
            return InboundRoutingDecision.Reject("Message has expired")
        }

        return when (message.routePolicy.mode) {
            ChatMode.DIRECT -> {
                val target = message.target as? MessageTarget.Node
                    ?: return InboundRoutingDecision.Reject("Direct message has an invalid target")
                // A direct message is accepted only by the addressed node on its first hop, so
                // this mode never yields RELAY.
                if (observedHopCount != 1 || target.nodeId != localNodeId) {
                    InboundRoutingDecision.Reject("Direct messages are destination-only and one-hop")
                } else {
                    InboundRoutingDecision.Accept(InboundDisposition.LOCAL_DESTINATION)
                }
            }

            ChatMode.PASSIVE -> when (val target = message.target) {
                is MessageTarget.Node -> when {
                    target.nodeId == localNodeId -> {
                        InboundRoutingDecision.Accept(InboundDisposition.LOCAL_DESTINATION)
                    }
                    // The comparison is strict. A node at hop == maxHops can still consume a
                    // message addressed to it but cannot forward it. Example with maxHops 3: hop 2
                    // relays, and hop 3 is rejected unless the message is addressed here.
                    observedHopCount < message.routePolicy.maxHops -> {
                        InboundRoutingDecision.Accept(InboundDisposition.RELAY)
                    }
                    else -> InboundRoutingDecision.Reject("No forwarding budget remains")
                }

                MessageTarget.Broadcast -> {
                    InboundRoutingDecision.Accept(InboundDisposition.BROADCAST)
                }

                is MessageTarget.Server -> {
                    // In PASSIVE mode a server target is refused, because only SERVER mode reaches
                    // gateways.
                    InboundRoutingDecision.Reject("Passive message has an invalid server target")
                }
            }

            ChatMode.SERVER -> when (val target = message.target) {
                is MessageTarget.Node -> when {
                    target.nodeId == localNodeId -> {
                        InboundRoutingDecision.Accept(InboundDisposition.LOCAL_DESTINATION)
                    }
                    observedHopCount < message.routePolicy.maxHops -> {
                        InboundRoutingDecision.Accept(InboundDisposition.RELAY)
                    }
                    else -> InboundRoutingDecision.Reject("No forwarding budget remains")
                }

                is MessageTarget.Server -> when {
                    // A local gateway takes priority over relaying, so this node consumes
                    // server-bound traffic even when hop budget remains.
                    gatewayAvailable -> InboundRoutingDecision.Accept(InboundDisposition.GATEWAY)
                    observedHopCount < message.routePolicy.maxHops -> {
                        InboundRoutingDecision.Accept(InboundDisposition.RELAY)
                    }
                    else -> {
                        InboundRoutingDecision.Reject("No gateway or forwarding budget remains")
                    }
                }

                MessageTarget.Broadcast -> {
                    InboundRoutingDecision.Accept(InboundDisposition.BROADCAST)
                }
            }
        }
    }

    fun receiptReturnRoute(original: MeshMessage): ReceiptReturnRoute = when {
        // A server-mode message sent to a node has its receipt routed to the server rather than to
        // the sender, keeping the original hop limit.
        original.routePolicy.mode == ChatMode.SERVER && original.target is MessageTarget.Node -> {
            ReceiptReturnRoute(
                target = MessageTarget.Server(),
                policy = RoutePolicy.server(original.routePolicy.maxHops)
            )
        }

        original.routePolicy.mode == ChatMode.DIRECT -> {
            ReceiptReturnRoute(
                target = MessageTarget.Node(original.senderId),
                policy = RoutePolicy.direct()
            )
        }

        else -> {
            // Passive receipts get at least two hops. Example: an original with maxHops 1 yields a
            // receipt policy of 2.
            ReceiptReturnRoute(
                target = MessageTarget.Node(original.senderId),
                policy = RoutePolicy.passive(original.routePolicy.maxHops.coerceAtLeast(2))
            )
        }
    }

    /**
     * The stage must first be allowed for the mode. Only SERVER mode then splits stages by
     * direction: server-bound messages take relay, gateway, server and operator stages, node-bound
     * messages take relay and destination stages, and broadcasts take none.
     */
    fun receiptStageMatchesDirection(original: MeshMessage, stage: AckStage): Boolean {
        if (!stage.isAllowedFor(original.routePolicy.mode)) return false
        if (original.routePolicy.mode != ChatMode.SERVER) return true
        return when (original.target) {
            is MessageTarget.Server -> {
                stage == AckStage.RELAY_STORED ||
                    stage == AckStage.GATEWAY_ACCEPTED ||
                    stage == AckStage.GATEWAY_DELIVERED ||
                    stage == AckStage.SERVER_READ ||
                    stage == AckStage.GATEWAY_STORED ||
                    stage == AckStage.SERVER_COMMITTED ||
                    stage == AckStage.OPERATOR_OPENED ||
                    stage == AckStage.OPERATOR_ACKNOWLEDGED ||
                    stage == AckStage.ACTION_ASSIGNED ||
                    stage == AckStage.RESOLVED
            }
            is MessageTarget.Node -> {
                stage == AckStage.RELAY_STORED ||
                    stage == AckStage.DESTINATION_STORED ||
                    stage == AckStage.DELIVERED ||
                    stage == AckStage.READ
            }
            MessageTarget.Broadcast -> false
        }
    }

    fun receiptMatchesOriginal(
        original: MeshMessage,
        receipt: DeliveryReceipt,
        nowMillis: Long,
        maxClockSkewMillis: Long,
        expectedPayloadHash: String? = null
    ): Boolean {
        if (
            receipt.originalMessageId != original.id ||
            receipt.originalMode != original.routePolicy.mode ||
            !receiptStageMatchesDirection(original, receipt.stage)
        ) {
            return false
        }
        // With the default null expected hash, an evidence-bound receipt matches only if its
        // payloadHash compares equal to null.
        if (
            receipt.isEvidenceBound &&
            receipt.payloadHash != expectedPayloadHash
        ) {
            return false
        }
        if (
            receipt.stage == AckStage.DESTINATION_STORED ||
            receipt.stage == AckStage.DELIVERED ||
            receipt.stage == AckStage.READ
        ) {
            // Destination stages must be both reported and issued by the target node itself. A
            // non-node target fails here.
            val destination = original.target as? MessageTarget.Node ?: return false
            if (
                receipt.reporterId != destination.nodeId ||
                receipt.issuerId != destination.nodeId
            ) {
                return false
            }
        }
        // Store receipts must be issued by the node that reports them.
        if (
            (receipt.stage == AckStage.RELAY_STORED ||
                receipt.stage == AckStage.GATEWAY_STORED) &&
            receipt.issuerId != receipt.reporterId
        ) {
            return false
        }
        // Server-authority stages are accepted only from the fixed command-server issuer, whoever
        // reports them.
        if (
            receipt.stage.isServerAuthorityStage &&
            receipt.issuerId.value != COMMAND_SERVER_ISSUER_ID
        ) {
            return false
        }
        // The window runs from creation minus skew up to now plus skew. For receipts that are not
        // evidence-bound, it also ends at expiry plus skew. Example: created 1000, expires 5000,
        // now 3000, skew 100 gives a window of 900..3100.
        val earliest = safeSubtract(original.createdAtMillis, maxClockSkewMillis)
        val latestObserved = safeAdd(nowMillis, maxClockSkewMillis)
        // Evidence-bound receipts skip the expiry ceiling, so they can still match after the
        // message has expired.
        val latestMessage = if (receipt.isEvidenceBound) {
            Long.MAX_VALUE
        } else {
            safeAdd(original.expiresAtMillis, maxClockSkewMillis)
        }
        val latest = minOf(latestObserved, latestMessage)
        return receipt.timestampMillis in earliest..latest
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping. The guard is written for a non-negative
     * right operand.
     */
    private fun safeAdd(left: Long, right: Long): Long =
        if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right

    /**
     * Saturates at Long.MIN_VALUE instead of wrapping, again for a non-negative right operand.
     */
    private fun safeSubtract(left: Long, right: Long): Long =
        if (left < Long.MIN_VALUE + right) Long.MIN_VALUE else left - right
}
