/*
 * Chooses which linked peers should receive a stored bundle, based on its hop budget, mode, target
 * type and priority and on the node observations in a routing context. selectPeers is the entry
 * point: it stops exhausted bundles, handles direct chats, gossips control traffic to every linked
 * peer, and for server or node targets builds route candidates from unexpired observations in the
 * bundle's incident namespace. A candidate needs a currently linked next hop and a hop count
 * within the remaining budget, and all candidates are ranked by one shared comparator. Without a
 * mapped route, the fallback fans out on emergencies, waits out a mapping warmup, or sprays to at
 * most two peers in a per-bundle order. Metrics come from each observation's capabilities JSON,
 * where malformed or out-of-range values become null.
 */
package org.alvora.app.core.mesh

import java.util.Locale

import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.TargetType
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.store.StoredBundle
import org.json.JSONObject

object TopologyRouteSelection {
    const val DEFAULT_MAPPING_WARMUP_MILLIS = 10_000L
    /**
     * Upper bound on peers in a bounded spray, applied after the deterministic ordering.
     */
    private const val MAX_UNKNOWN_ROUTE_PEERS = 2

    /**
     * Lower route-class preference wins first, then fewer hops. For each optional metric a missing
     * value sorts after any present one; among present values, stronger signal, higher stability,
     * lower load and higher battery come first. For example, at equal class and hops, -60 dBm
     * ranks ahead of -80 dBm, which ranks ahead of no reading. Remaining ties go to fresher
     * reports and then to peer and node id, so the order is total and repeatable.
     */
    private val ROUTE_ORDER = compareBy<TopologyRouteCandidate> { it.serverRouteClass.preference }
        .thenBy { it.hopCount }
        .thenBy { it.bottleneckSignalDbm == null }
        .thenByDescending { it.bottleneckSignalDbm ?: Int.MIN_VALUE }
        .thenBy { it.signalStability == null }
        .thenByDescending { it.signalStability ?: Double.NEGATIVE_INFINITY }
        .thenBy { it.loadRatio == null }
        .thenBy { it.loadRatio ?: Double.POSITIVE_INFINITY }
        .thenBy { it.batteryPercent == null }
        .thenByDescending { it.batteryPercent ?: Int.MIN_VALUE }
        .thenBy { it.freshnessMillis }
        .thenBy { it.nextHopPeerId }
        .thenBy { it.destinationNodeId }

    fun selectPeers(
        bundle: StoredBundle,
        context: TopologyRoutingContext
    ): PeerSelection {
        // Blank and duplicate ids are dropped and the rest sorted, giving gossip and spray a
        // stable order. The direct and routed paths check the raw linkedPeerIds instead.
        val linkedPeers = context.linkedPeerIds
            .asSequence()
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .toList()
        // Checked before everything else, so even emergencies and direct messages stop once
        // hopCount reaches maxHops.
        if (bundle.hopCount >= bundle.maxHops) {
            return PeerSelection(emptyList(), PeerSelectionReason.HOP_BUDGET_EXHAUSTED)
        }
        // Direct chats go only to the target itself, and only from the originating node (hopCount
        // 0) while the target is linked. Otherwise the peer list is empty but the reason is still
        // DIRECT_TARGET.
        if (bundle.mode == ChatMode.DIRECT) {
            val target = bundle.targetValue
            val peers = target.takeIf {
                bundle.hopCount == 0 && context.linkedPeerIds.contains(target)
            }?.let { listOf(it) }.orEmpty()
            return PeerSelection(peers, PeerSelectionReason.DIRECT_TARGET)
        }

        return when {
            // Announcements and broadcasts go to every linked peer regardless of priority.
            bundle.payloadType == PayloadType.NODE_ANNOUNCEMENT ||
                bundle.targetType == TargetType.BROADCAST ->
                PeerSelection(linkedPeers, PeerSelectionReason.CONTROL_GOSSIP)
            bundle.targetType == TargetType.SERVER ->
                if (context.localGatewayAvailable) {
                    PeerSelection(emptyList(), PeerSelectionReason.LOCAL_GATEWAY)
                } else {
                    val ranked = rankedGatewayRoutes(bundle, context)
                    if (ranked.isNotEmpty()) {
                        // Up to two peers: the best route's next hop plus the best route through a
                        // different next hop.
                        PeerSelection(
                            peerIds = primaryAndFirstHopBackup(ranked),
                            reason = PeerSelectionReason.MAPPED_GATEWAY,
                            rankedRoutes = ranked
                        )
                    } else {
                        unknownRouteFallback(bundle, linkedPeers, context)
                    }
                }
            bundle.targetType == TargetType.NODE -> {
                // Only the single best-ranked route to the exact target node is used, with no
                // backup.
                val route = targetRoute(bundle, context)
                if (route != null) {
                    PeerSelection(
                        peerIds = listOf(route.nextHopPeerId),
                        reason = PeerSelectionReason.MAPPED_TARGET,
                        rankedRoutes = listOf(route)
                    )
                } else {
                    unknownRouteFallback(bundle, linkedPeers, context)
                }
            }
            else -> unknownRouteFallback(bundle, linkedPeers, context)
        }
    }

    fun rankedGatewayRoutes(
        bundle: StoredBundle,
        context: TopologyRoutingContext
    ): List<TopologyRouteCandidate> {
        // Positive whenever selectPeers reaches this, because the hop-budget check ran first;
        // candidates needing more hops are dropped.
        val remainingHops = bundle.maxHops - bundle.hopCount
        // Expired reports and other incident namespaces are excluded. Observations whose
        // capabilities do not describe a usable gateway map to null and vanish.
        return context.nodeObservations
            .asSequence()
            .filter { it.incidentNamespace == bundle.incidentNamespace }
            .filter { it.reportExpiresMillis > context.nowMillis }
            .mapNotNull { observation ->
                gatewayRoute(observation, context, remainingHops)
            }
            .sortedWith(ROUTE_ORDER)
            .toList()
    }

    private fun targetRoute(
        bundle: StoredBundle,
        context: TopologyRoutingContext
    ): TopologyRouteCandidate? {
        val remainingHops = bundle.maxHops - bundle.hopCount
        // Node routes all get LIVE_LEGACY_OR_UNKNOWN, so among them ranking effectively starts at
        // hop count. Their metrics come from the default capability parsing.
        return context.nodeObservations
            .asSequence()
            .filter {
                it.incidentNamespace == bundle.incidentNamespace &&
                    it.nodeId == bundle.targetValue &&
                    it.reportExpiresMillis > context.nowMillis
            }
            .mapNotNull { observation ->
                routeFromObservation(
                    observation = observation,
                    context = context,
                    remainingHops = remainingHops,
                    serverRouteClass = ServerRouteClass.LIVE_LEGACY_OR_UNKNOWN
                )
            }
            .sortedWith(ROUTE_ORDER)
            .firstOrNull()
    }

    private fun gatewayRoute(
        observation: NodeObservation,
        context: TopologyRoutingContext,
        remainingHops: Int
    ): TopologyRouteCandidate? {
        // Unparseable JSON or an unusable reachability rules the node out as a server route.
        val capability = parseGatewayCapability(observation.capabilitiesJson, context.nowMillis)
            ?: return null
        return routeFromObservation(
            observation = observation,
            context = context,
            remainingHops = remainingHops,
            serverRouteClass = capability.routeClass,
            signalStability = capability.signalStability,
            loadRatio = capability.loadRatio,
            batteryPercent = capability.batteryPercent
        )
    }

    /**
     * The default arguments parse the capabilities JSON once per metric; gateway routes pass
     * already-parsed values instead.
     */
    private fun routeFromObservation(
        observation: NodeObservation,
        context: TopologyRoutingContext,
        remainingHops: Int,
        serverRouteClass: ServerRouteClass,
        signalStability: Double? = capabilityDouble(observation.capabilitiesJson, "signalStability"),
        loadRatio: Double? = capabilityDouble(observation.capabilitiesJson, "loadRatio"),
        batteryPercent: Int? = capabilityInt(observation.capabilitiesJson, "batteryPercent")
    ): TopologyRouteCandidate? {
        // Next-hop preference is the node itself when directly linked, then the reported via node,
        // then the node itself when it reports one hop. A node not reachable through any linked
        // peer gives no candidate.
        val nextHop = when {
            observation.directLinked && context.linkedPeerIds.contains(observation.nodeId) ->
                observation.nodeId
            observation.viaNodeId != null && context.linkedPeerIds.contains(observation.viaNodeId) ->
                observation.viaNodeId
            observation.hopCount == 1 && context.linkedPeerIds.contains(observation.nodeId) ->
                observation.nodeId
            else -> return null
        }
        // Without a reported hop count only a direct neighbour counts as one hop.
        val hopCount = observation.hopCount ?: if (nextHop == observation.nodeId) 1 else return null
        // Rejects zero or negative hop counts and routes longer than the remaining budget. For
        // example, with maxHops 5 and hopCount 3, only 1 or 2 hops pass.
        if (hopCount !in 1..remainingHops) {
            return null
        }
        return TopologyRouteCandidate(
            destinationNodeId = observation.nodeId,
            nextHopPeerId = nextHop,
            hopCount = hopCount,
            serverRouteClass = serverRouteClass,
            bottleneckSignalDbm = observation.signalDbm?.takeIf { it in -127..0 },
            signalStability = signalStability,
            loadRatio = loadRatio,
            batteryPercent = batteryPercent,
            freshnessMillis = if (context.nowMillis >= observation.lastReportedMillis) {
                context.nowMillis - observation.lastReportedMillis
            } else {
                0L
            },
            bridgeNodeId = observation.viaNodeId
        )
    }

    private fun unknownRouteFallback(
        bundle: StoredBundle,
        linkedPeers: List<String>,
        context: TopologyRoutingContext
    ): PeerSelection {
        // Emergencies skip both the warmup and the two-peer cap, going to every linked peer.
        if (bundle.priority == MessagePriority.EMERGENCY) {
            return PeerSelection(linkedPeers, PeerSelectionReason.EMERGENCY_FANOUT)
        }
        // Receipts skip the warmup; other bundles wait until creation time plus warmup. For
        // example, a bundle created at 5_000 with warmup 10_000 gets MAPPING_WARMUP at 12_000 and
        // sprays from 15_000 on.
        val warmupBypass = bundle.payloadType == PayloadType.RECEIPT
        // safeAdd keeps a huge warmup from overflowing into a deadline in the past.
        val warmupDeadline = bundle.createdAtMillis.safeAdd(context.mappingWarmupMillis)
        if (!warmupBypass && context.nowMillis < warmupDeadline) {
            return PeerSelection(emptyList(), PeerSelectionReason.MAPPING_WARMUP)
        }
        val peers = deterministicFallbackPeers(bundle, linkedPeers)
            .take(MAX_UNKNOWN_ROUTE_PEERS)
        return PeerSelection(peers, PeerSelectionReason.BOUNDED_SPRAY)
    }

    private fun primaryAndFirstHopBackup(
        ranked: List<TopologyRouteCandidate>
    ): List<String> {
        val primary = ranked.firstOrNull() ?: return emptyList()
        // The backup is the highest-ranked route whose next hop differs, e.g. next hops [B, B, C]
        // yield [B, C]. If every route shares one next hop, only the primary is returned.
        val backup = ranked.firstOrNull { it.nextHopPeerId != primary.nextHopPeerId }
        return listOf(primary.nextHopPeerId).plusIfNotNull(backup?.nextHopPeerId)
    }

    /**
     * Different bundles order the same peers differently, spreading sprays, while one bundle
     * always picks the same peers. Equal scores fall back to id order.
     */
    private fun deterministicFallbackPeers(
        bundle: StoredBundle,
        linkedPeers: List<String>
    ): List<String> = linkedPeers.sortedWith(
        compareBy<String> { fallbackScore(bundle, it) }
            .thenBy { it }
    )

    /**
     * Seeds with the XOR of the bundle UUID's two halves, then for each character multiplies by 31
     * and XORs in the char code, wrapping on Long overflow. For example, a seed of 1 and peer "ab"
     * gives 1*31 xor 97 = 126, then 126*31 xor 98 = 3872.
     */
    internal fun fallbackScore(bundle: StoredBundle, peerId: String): Long {
        var value = bundle.id.mostSignificantBits xor bundle.id.leastSignificantBits
        for (ch in peerId) {
            value = (value * 31L) xor ch.code.toLong()
        }
        return value
    }

    private fun parseGatewayCapability(
        encoded: String,
        nowMillis: Long
    ): GatewayCapability? = runCatching {
        // A return null inside this inline runCatching exits parseGatewayCapability directly, and
        // a parse exception becomes null through getOrNull.
        val json = JSONObject(encoded)
        val gatewayCapable = json.optBoolean("gateway", false)
        val reachability = json.optionalString("gatewayReachability")?.lowercase(Locale.ROOT)
        val serverReachability = json.optionalString("serverReachability")?.lowercase(Locale.ROOT)
        if (reachability == "isolated") {
            return null
        }
        if (reachability == "unknown" && !gatewayCapable) {
            return null
        }
        // Only "dtn" and "live", or no reachability with the gateway flag set, produce a route
        // class. Any other reachability value, including "unknown", ends in null.
        val serverRouteClass = when {
            reachability == "dtn" -> ServerRouteClass.DTN
            reachability == "live" || (reachability == null && gatewayCapable) -> when (serverReachability) {
                "leased" -> {
                    // A lease counts only while its expiry, normalised to milliseconds, is after
                    // now; an expired or missing lease drops to the legacy class.
                    val leaseExpiresAt = json.optionalLong("gatewayLeaseExpiresAt")
                        ?.timestampMillis()
                    if (leaseExpiresAt != null && leaseExpiresAt > nowMillis) {
                        ServerRouteClass.LIVE_LEASED
                    } else {
                        ServerRouteClass.LIVE_LEGACY_OR_UNKNOWN
                    }
                }
                "store_only" -> ServerRouteClass.LIVE_STORE_ONLY
                else -> ServerRouteClass.LIVE_LEGACY_OR_UNKNOWN
            }
            else -> return null
        }
        // Stability and load must lie in 0.0..1.0 and battery in 0..100, otherwise they are null
        // and rank after present values.
        GatewayCapability(
            routeClass = serverRouteClass,
            signalStability = json.optionalUnitDouble("signalStability"),
            loadRatio = json.optionalUnitDouble("loadRatio"),
            batteryPercent = json.optionalInt("batteryPercent")?.takeIf { it in 0..100 }
        )
    }.getOrNull()

    private fun capabilityDouble(encoded: String, key: String): Double? = runCatching {
        JSONObject(encoded).optionalUnitDouble(key)
    }.getOrNull()

    private fun capabilityInt(encoded: String, key: String): Int? = runCatching {
        JSONObject(encoded).optionalInt(key)?.takeIf { it in 0..100 }
    }.getOrNull()

    /**
     * Absent keys, JSON null and blank strings all read as null.
     */
    private fun JSONObject.optionalString(key: String): String? =
        if (!has(key) || isNull(key)) {
            null
        } else {
            optString(key).takeIf { it.isNotBlank() }
        }

    private fun JSONObject.optionalLong(key: String): Long? =
        if (!has(key) || isNull(key)) {
            null
        } else {
            // getLong throws on non-numeric values, and runCatching turns that into null.
            runCatching { getLong(key) }.getOrNull()
        }

    private fun JSONObject.optionalInt(key: String): Int? =
        if (!has(key) || isNull(key)) {
            null
        } else {
            runCatching { getInt(key) }.getOrNull()
        }

    private fun JSONObject.optionalUnitDouble(key: String): Double? {
        if (!has(key) || isNull(key)) {
            return null
        }
        val value = runCatching { getDouble(key) }.getOrNull() ?: return null
        // NaN, infinities and values outside 0..1 are discarded.
        return value.takeIf { it.isFinite() && it in 0.0..1.0 }
    }

    // Values below 100_000_000_000 are taken as seconds and converted to milliseconds.
    private fun Long.timestampMillis(): Long = when {
        // Non-positive timestamps collapse to 0.
        this <= 0L -> 0L
        // Values from 100_000_000_000 up are kept as milliseconds; smaller positive values are
        // seconds, e.g. 5 becomes 5_000.
        this >= 100_000_000_000L -> this
        this > Long.MAX_VALUE / 1_000L -> Long.MAX_VALUE
        else -> this * 1_000L
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping to a negative sum.
     */
    private fun Long.safeAdd(value: Long): Long =
        if (this > Long.MAX_VALUE - value) Long.MAX_VALUE else this + value

    private fun List<String>.plusIfNotNull(value: String?): List<String> =
        if (value == null) this else this + value

    /**
     * Carries parsed gateway metrics from parseGatewayCapability into routeFromObservation.
     */
    private data class GatewayCapability(
        val routeClass: ServerRouteClass,
        val signalStability: Double?,
        val loadRatio: Double?,
        val batteryPercent: Int?
    )
}
