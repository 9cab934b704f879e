/*
 * Derives candidate gateway routes from stored node observations. Each observation must pass a
 * hop-range check, a report-expiry check and a gateway capability parsed from its JSON before it
 * becomes a route keyed by gateway and optional bridge. The surviving routes are ordered by fewest
 * hops, then freshest report, and capped at the snapshot's route limit. Lease fields are kept only
 * when the gateway claims LEASED server reachability with a well-formed, unexpired lease while
 * LIVE.
 */
package org.alvora.app.core.gateway

import org.alvora.app.core.store.NodeObservation
import org.json.JSONObject

object TopologyRouteDerivation {
  data class AdvertisedGatewayCapability(
    val gateway: Boolean,
    val gatewayReachability: GatewayReachability,
    val serverReachability: ServerReachability,
    val leaseId: String?,
    val leaseExpiresAtMillis: Long?,
  )

  fun remoteGatewayRoutes(
    observations: List<NodeObservation>,
    nowMillis: Long,
  ): List<TopologyRoute> {
    require(nowMillis > 0L)
    return observations.asSequence()
      .mapNotNull { observation -> routeOrNull(observation, nowMillis) }
      .sortedWith(
        compareBy<TopologyRoute> { it.hopCount }.thenBy { it.freshnessSeconds },
      )
      .take(TopologySnapshot.MAX_ROUTES)
      .toList()
  }

  private fun routeOrNull(observation: NodeObservation, nowMillis: Long): TopologyRoute? {
    // Uses the recorded hop count if present, otherwise 1 for a direct link; with neither, the
    // observation is dropped.
    val hopCount = observation.hopCount ?: observation.directLinked.takeIf { it }?.let { 1 } ?: return null
    // A report whose expiry equals nowMillis already counts as expired.
    if (hopCount !in 1..32 || observation.reportExpiresMillis <= nowMillis) return null
    val capability = parseCapability(observation.capabilitiesJson, nowMillis) ?: return null
    if (!capability.gateway ||
      capability.gatewayReachability == GatewayReachability.ISOLATED ||
      capability.gatewayReachability == GatewayReachability.UNKNOWN
    ) {
      return null
    }
    // A node id that cannot be converted drops this route instead of failing the whole derivation.
    val gatewayPublicId = runCatching {
      CommandServerClient.publicNodeIdForWireUuid(observation.nodeId)
    }.getOrNull() ?: return null
    // A via id equal to the gateway's own id is treated as direct, so the path id ends in
    // "direct".
    val bridgeWireNodeId = observation.viaNodeId?.takeIf { it != observation.nodeId }
    val viaPublicIds = bridgeWireNodeId?.let { viaId ->
      runCatching { CommandServerClient.publicNodeIdForWireUuid(viaId) }.getOrNull()
    }?.let(::listOf).orEmpty()
    return TopologyRoute(
      pathId = "via:$gatewayPublicId:${bridgeWireNodeId?.uuidToken() ?: "direct"}",
      gatewayWireNodeId = observation.nodeId,
      gatewayNodeId = gatewayPublicId,
      hopCount = hopCount,
      bottleneckSignalDbm = observation.signalDbm,
      sharedBridgeNodeIds = viaPublicIds,
      freshnessSeconds =
        if (nowMillis < observation.lastReportedMillis) {
          // A report timestamp ahead of now yields zero rather than a negative age. Otherwise
          // whole elapsed seconds are used, capped at one day: 90,500 ms gives 90.
          0L
        } else {
          ((nowMillis - observation.lastReportedMillis) / 1000L).coerceAtMost(86_400L)
        },
      gatewayReachability = capability.gatewayReachability,
      serverReachability = capability.serverReachability,
      gatewayLeaseId = capability.leaseId,
      observedAtMillis = observation.lastReportedMillis.coerceAtLeast(1L),
    )
  }

  private fun String.uuidToken(): String = replace("-", "").take(12)

  /**
   * Any exception while parsing, including malformed JSON or lease overflow, makes the result
   * null.
   */
  internal fun parseCapability(encoded: String, nowMillis: Long): AdvertisedGatewayCapability? =
    runCatching {
      val json = JSONObject(encoded)
      val gateway = json.optBoolean("gateway", false)
      // An absent reachability defaults to LIVE when the gateway flag is set, otherwise to
      // UNKNOWN.
      val gatewayReachability =
        json.optionalString("gatewayReachability")
          ?.let(GatewayReachability::fromWire)
          ?: if (gateway) GatewayReachability.LIVE else GatewayReachability.UNKNOWN
      val serverReachability =
        json.optionalString("serverReachability")?.let(ServerReachability::fromWire)
          ?: ServerReachability.UNKNOWN
      var leaseId = json.optionalString("gatewayLeaseId")
      // Converts seconds to milliseconds; overflow throws and is caught, discarding the whole
      // capability.
      var leaseExpires = json.optionalLong("gatewayLeaseExpiresAt")?.let { Math.multiplyExact(it, 1000L) }
      val leaseUsable =
        leaseId?.matches(LEASE_ID) == true &&
          leaseExpires != null &&
          leaseExpires > nowMillis &&
          gatewayReachability == GatewayReachability.LIVE
      // A LEASED claim without a usable lease is downgraded to UNKNOWN, with the lease cleared.
      if (serverReachability == ServerReachability.LEASED && !leaseUsable) {
        AdvertisedGatewayCapability(
          gateway = gateway,
          gatewayReachability = gatewayReachability,
          serverReachability = ServerReachability.UNKNOWN,
          leaseId = null,
          leaseExpiresAtMillis = null,
        )
      } else {
        // States other than LEASED never carry lease fields.
        if (serverReachability != ServerReachability.LEASED) {
          leaseId = null
          leaseExpires = null
        }
        AdvertisedGatewayCapability(
          gateway = gateway,
          gatewayReachability = gatewayReachability,
          serverReachability = serverReachability,
          leaseId = leaseId,
          leaseExpiresAtMillis = leaseExpires,
        )
      }
    }.getOrNull()

  /**
   * An explicit JSON null is treated the same as a missing key.
   */
  private fun JSONObject.optionalString(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

  private fun JSONObject.optionalLong(key: String): Long? =
    if (has(key) && !isNull(key)) getLong(key) else null
}
