/*
 * Converts TopologySnapshot values to and from org.json objects with three top-level keys:
 * nodeHealth, links and routes. encode writes each field under a fixed key, leaves out null
 * optionals and turns enum-like values into their wire strings. decode reverses this: it maps
 * absent or JSON-null keys back to null and rebuilds the enums with fromWire. Times are whole
 * seconds on the wire and milliseconds in memory, so the timestampSeconds conversion in encode and
 * secondsToMillis in decode must stay in step.
 */
package org.alvora.app.core.gateway

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TopologyJsonCodec {
    @JvmOverloads
    @Throws(JSONException::class)
    fun encode(
        snapshot: TopologySnapshot,
        timestampSeconds: (Long) -> Long = { (it / 1_000L).coerceAtLeast(1L) },
    ): JSONObject = JSONObject()
        .put("nodeHealth", snapshot.nodeHealth.toJson())
        .put(
            "links",
            JSONArray(
                snapshot.links.map { link ->
                    JSONObject()
                        .put("neighborNodeId", link.neighborNodeId)
                        .put("neighborWireNodeId", link.neighborWireNodeId)
                        .putOptional("signalDbm", link.signalDbm)
                        .putOptional("snrDb", link.snrDb)
                        .putOptional("packetDeliveryRatio", link.packetDeliveryRatio)
                        .putOptional("signalStdDevDb", link.signalStdDevDb)
                        .put("bidirectional", link.bidirectional)
                        .put("observedAt", timestampSeconds(link.observedAtMillis))
                },
            ),
        )
        .put(
            "routes",
            JSONArray(
                snapshot.routes.map { route ->
                    JSONObject()
                        .put("gatewayNodeId", route.gatewayNodeId)
                        .put("gatewayWireNodeId", route.gatewayWireNodeId)
                        .put("pathId", route.pathId)
                        .put("hopCount", route.hopCount)
                        .putOptional("bottleneckSignalDbm", route.bottleneckSignalDbm)
                        .putOptional("bottleneckLinkQuality", route.bottleneckLinkQuality)
                        .putOptional("signalStability", route.signalStability)
                        .putOptional("loadRatio", route.loadRatio)
                        .putOptional("queueDelayMs", route.queueDelayMillis)
                        .putOptional("independentPathCount", route.independentPathCount)
                        .put("sharedBridgeNodeIds", JSONArray(route.sharedBridgeNodeIds))
                        .put("freshnessSeconds", route.freshnessSeconds)
                        .put("gatewayReachability", route.gatewayReachability.wireValue)
                        .put("serverReachability", route.serverReachability.wireValue)
                        .putOptional("gatewayLeaseId", route.gatewayLeaseId)
                        .put("observedAt", timestampSeconds(route.observedAtMillis))
                },
            ),
        )

    @Throws(JSONException::class)
    fun decode(value: JSONObject): TopologySnapshot {
        // Both arrays are required, and a missing key or a non-array value throws JSONException
        // from getJSONArray.
        val linksJson = value.getJSONArray("links")
        val routesJson = value.getJSONArray("routes")
        // Counts are checked before any element is parsed, so an oversized array fails early with
        // IllegalArgumentException rather than JSONException.
        require(linksJson.length() <= TopologySnapshot.MAX_LINKS)
        require(routesJson.length() <= TopologySnapshot.MAX_ROUTES)
        val health = value.getJSONObject("nodeHealth").toTopologyNodeHealth()
        val links = buildList {
            for (index in 0 until linksJson.length()) {
                // A non-object element throws JSONException, and the whole decode fails with no
                // partial list returned.
                val link = linksJson.getJSONObject(index)
                add(
                    TopologyLink(
                        neighborNodeId = link.getString("neighborNodeId"),
                        neighborWireNodeId = link.getString("neighborWireNodeId"),
                        signalDbm = link.optionalInt("signalDbm"),
                        snrDb = link.optionalDouble("snrDb"),
                        packetDeliveryRatio = link.optionalDouble("packetDeliveryRatio"),
                        signalStdDevDb = link.optionalDouble("signalStdDevDb"),
                        bidirectional = link.getBoolean("bidirectional"),
                        observedAtMillis = secondsToMillis(link.getLong("observedAt")),
                    ),
                )
            }
        }
        val routes = buildList {
            for (index in 0 until routesJson.length()) {
                val route = routesJson.getJSONObject(index)
                // The key queueDelayMs on the wire maps to queueDelayMillis. These keys and the
                // enum strings must match what encode writes, since changing only one side makes
                // snapshots stop round-tripping.
                add(
                    TopologyRoute(
                        gatewayNodeId = route.getString("gatewayNodeId"),
                        gatewayWireNodeId = route.getString("gatewayWireNodeId"),
                        pathId = route.getString("pathId"),
                        hopCount = route.getInt("hopCount"),
                        bottleneckSignalDbm = route.optionalInt("bottleneckSignalDbm"),
                        bottleneckLinkQuality = route.optionalDouble("bottleneckLinkQuality"),
                        signalStability = route.optionalDouble("signalStability"),
                        loadRatio = route.optionalDouble("loadRatio"),
                        queueDelayMillis = route.optionalLong("queueDelayMs"),
                        independentPathCount = route.optionalInt("independentPathCount"),
                        sharedBridgeNodeIds = route.getJSONArray("sharedBridgeNodeIds").strings(),
                        freshnessSeconds = route.getLong("freshnessSeconds"),
                        gatewayReachability = GatewayReachability.fromWire(
                            route.getString("gatewayReachability"),
                        ),
                        serverReachability = ServerReachability.fromWire(
                            route.getString("serverReachability"),
                        ),
                        gatewayLeaseId = route.optionalString("gatewayLeaseId"),
                        observedAtMillis = secondsToMillis(route.getLong("observedAt")),
                    ),
                )
            }
        }
        // decode itself checks only array counts, key presence, value types and the timestamp
        // range. Identifiers, ratios and text are passed through as read.
        return TopologySnapshot(health, links, routes)
    }

    /**
     * runtimeCapability is written every time, while every other health field is optional. This
     * matches the decoder, which reads runtimeCapability with getString and throws if it is
     * missing.
     */
    private fun TopologyNodeHealth.toJson(): JSONObject = JSONObject()
        .putOptional("batteryPercent", batteryPercent)
        .putOptional("charging", charging)
        .putOptional("estimatedRuntimeSeconds", estimatedRuntimeSeconds)
        .putOptional("queueMessages", queueMessages)
        .putOptional("queueBytes", queueBytes)
        .putOptional("custodyFreeBytes", custodyFreeBytes)
        .putOptional("dependentOriginCount", dependentOriginCount)
        .putOptional("forwardingCapacityBps", forwardingCapacityBps)
        .put("runtimeCapability", runtimeCapability.wireValue)

    private fun JSONObject.toTopologyNodeHealth(): TopologyNodeHealth = TopologyNodeHealth(
        batteryPercent = optionalInt("batteryPercent"),
        charging = optionalBoolean("charging"),
        estimatedRuntimeSeconds = optionalLong("estimatedRuntimeSeconds"),
        queueMessages = optionalInt("queueMessages"),
        queueBytes = optionalLong("queueBytes"),
        custodyFreeBytes = optionalLong("custodyFreeBytes"),
        dependentOriginCount = optionalInt("dependentOriginCount"),
        forwardingCapacityBps = optionalLong("forwardingCapacityBps"),
        runtimeCapability = RuntimeCapability.fromWire(getString("runtimeCapability")),
    )

    /**
     * Keeps the array order, so sharedBridgeNodeIds round-trip in the same sequence.
     */
    private fun JSONArray.strings(): List<String> = buildList {
        for (index in 0 until length()) add(getString(index))
    }

    /**
     * Skips null rather than writing JSONObject.NULL, so decode sees the key as absent. Absent
     * keys and explicit nulls both read back as null through the optional helpers.
     */
    private fun JSONObject.putOptional(name: String, value: Any?): JSONObject = apply {
        if (value != null) put(name, value)
    }

    /**
     * has and isNull are both tested, so a missing key and an explicit JSON null give null instead
     * of an exception. A present value of the wrong type still throws from the get call.
     */
    private fun JSONObject.optionalString(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun JSONObject.optionalBoolean(name: String): Boolean? =
        if (has(name) && !isNull(name)) getBoolean(name) else null

    private fun JSONObject.optionalDouble(name: String): Double? =
        if (has(name) && !isNull(name)) getDouble(name) else null

    private fun JSONObject.optionalInt(name: String): Int? =
        if (has(name) && !isNull(name)) getInt(name) else null

    private fun JSONObject.optionalLong(name: String): Long? =
        if (has(name) && !isNull(name)) getLong(name) else null

    /**
     * The upper bound keeps value * 1000 from overflowing Long. For example, 42 seconds becomes
     * 42000 ms, while 0 or a negative value is rejected with IllegalArgumentException.
     */
    private fun secondsToMillis(value: Long): Long {
        require(value > 0L && value <= Long.MAX_VALUE / 1_000L)
        return value * 1_000L
    }
}
