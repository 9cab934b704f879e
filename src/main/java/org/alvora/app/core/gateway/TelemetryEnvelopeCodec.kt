/*
 * Converts telemetry payloads to and from a text envelope made of a fixed prefix followed by a
 * JSON object that holds the schema version, the payload type's wire value and a type-specific
 * data object. encode builds the data through payloadJson, checks its size and then wraps it.
 * decodeOrNull strips the prefix, checks the version and dispatches on the type string to rebuild
 * the matching payload. Optional fields are left out when null on encode, and absent or JSON-null
 * keys read back as null on decode. Topology payloads are handed to TopologyJsonCodec in both
 * directions.
 */
package org.alvora.app.core.gateway

import java.nio.charset.StandardCharsets
import org.json.JSONObject

object TelemetryEnvelopeCodec {
    private const val PREFIX = "\u001EFLOODMESH-TELEMETRY-1:"
    private const val SCHEMA_VERSION = 1
    private const val MAX_API_CONTENT_BYTES = 4096

    fun encode(payload: TelemetryPayload): String {
        val data = payloadJson(payload)
        // Only the data object is measured, so the whole envelope, with its prefix and version
        // fields, can exceed 4096 bytes. Oversized data throws IllegalArgumentException before
        // anything is wrapped.
        require(data.toString().toByteArray(StandardCharsets.UTF_8).size <= MAX_API_CONTENT_BYTES) {
            "Telemetry content exceeds the API limit"
        }
        return PREFIX + JSONObject()
            .put("v", SCHEMA_VERSION)
            .put("type", payload.type.wireValue)
            .put("data", data)
            .toString()
    }

    fun decodeOrNull(text: String): TelemetryPayload? {
        // A null result means only that the marker is missing. Text that has the marker but holds
        // malformed JSON, another version, missing required keys or an unknown type throws
        // instead.
        if (!hasMarker(text)) return null

        val root = JSONObject(text.removePrefix(PREFIX))
        require(root.getInt("v") == SCHEMA_VERSION) { "Unsupported telemetry envelope version" }

        val type = root.getString("type")
        val data = root.getJSONObject("data")
        return when (type) {
            // A missing provider decodes as "unknown". In the same way, Resource defaults
            // operation to "available" and SOS defaults severity to "urgent".
            TelemetryType.GPS.wireValue -> TelemetryPayload.Gps(
                location = parseLocation(data),
                provider = data.optString("provider", "unknown")
            )
            TelemetryType.WATER_LEVEL.wireValue -> TelemetryPayload.WaterLevel(
                levelCentimeters = data.getDouble("levelCm"),
                note = data.optionalString("note")
            )
            TelemetryType.RESOURCE.wireValue -> TelemetryPayload.Resource(
                category = data.getString("category"),
                name = data.getString("name"),
                quantity = data.getDouble("quantity"),
                unit = data.getString("unit"),
                operation = data.optString("operation", "available"),
                note = data.optionalString("note")
            )
            // Location is rebuilt only when both latitude and longitude are present. multiplyExact
            // throws ArithmeticException rather than wrapping when the seconds value overflows as
            // milliseconds.
            TelemetryType.SOS.wireValue -> TelemetryPayload.Sos(
                message = data.getString("message"),
                category = data.getString("category"),
                severity = data.optString("severity", "urgent"),
                people = data.optionalInt("people"),
                location = if (data.has("latitude") && data.has("longitude")) {
                    parseLocation(data)
                } else null,
                // The wire format carries the observation time in seconds
                locationObservedAtMillis = data.optionalLong("locationObservedAt")
                    ?.let { Math.multiplyExact(it, 1000L) }
            )
            TelemetryType.STATUS.wireValue -> TelemetryPayload.Status(
                state = data.getString("state"),
                meshEnabled = data.getBoolean("meshEnabled"),
                gateway = data.getBoolean("gateway"),
                internet = data.getBoolean("internet"),
                batteryPercent = data.optionalInt("batteryPercent"),
                detail = data.optionalString("detail")
            )
            TelemetryType.TOPOLOGY.wireValue -> TelemetryPayload.Topology(
                TopologyJsonCodec.decode(data)
            )
            else -> throw IllegalArgumentException("Unsupported telemetry type")
        }
    }

    fun hasMarker(text: String): Boolean = text.startsWith(PREFIX)

    internal fun payloadJson(payload: TelemetryPayload): JSONObject = when (payload) {
        is TelemetryPayload.Gps -> locationJson(payload.location).put("provider", payload.provider)
        is TelemetryPayload.WaterLevel -> JSONObject()
            .put("levelCm", payload.levelCentimeters)
            .putOptional("note", payload.note)
        is TelemetryPayload.Resource -> JSONObject()
            .put("category", payload.category)
            .put("name", payload.name)
            .putOptional("quantity", payload.quantity)
            .putOptional("unit", payload.unit)
            .put("operation", payload.operation)
            .putOptional("note", payload.note)
        is TelemetryPayload.Sos -> JSONObject()
            .put("category", payload.category)
            .put("message", payload.message)
            .put("severity", payload.severity)
            .putOptional("people", payload.people)
            .apply {
                // Location keys are merged into the SOS object itself rather than nested, which
                // gives the flat layout that decode reads with parseLocation.
                payload.location?.let {
                    copyLocation(locationJson(it))
                }
                // Integer division truncates: 12_345 ms is sent as 12 and decodes back as 12_000
                // ms, so sub-second precision is lost.
                putOptional(
                    "locationObservedAt",
                    payload.locationObservedAtMillis?.let { it / 1000 }
                )
            }
        is TelemetryPayload.Status -> JSONObject()
            .put("state", payload.state)
            .put("meshEnabled", payload.meshEnabled)
            .put("gateway", payload.gateway)
            .put("internet", payload.internet)
            .putOptional("batteryPercent", payload.batteryPercent)
            .putOptional("detail", payload.detail)
        is TelemetryPayload.Topology -> TopologyJsonCodec.encode(payload.snapshot)
    }

    private fun locationJson(location: TelemetryLocation): JSONObject = JSONObject()
        .put("latitude", location.latitude)
        .put("longitude", location.longitude)
        .apply {
            putOptional("accuracyMeters", location.accuracyMeters)
            putOptional("altitudeMeters", location.altitudeMeters)
            putOptional("speedMps", location.speedMetersPerSecond)
        }

    /**
     * Accuracy and speed are Float in TelemetryLocation, so they are read here as Double and
     * narrowed back.
     */
    private fun parseLocation(value: JSONObject) = TelemetryLocation(
        latitude = value.getDouble("latitude"),
        longitude = value.getDouble("longitude"),
        accuracyMeters = value.optionalDouble("accuracyMeters")?.toFloat(),
        altitudeMeters = value.optionalDouble("altitudeMeters"),
        speedMetersPerSecond = value.optionalDouble("speedMps")?.toFloat()
    )

    /**
     * Copies every key of location into the receiver and overwrites any key with the same name.
     */
    private fun JSONObject.copyLocation(location: JSONObject) {
        val keys = location.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, location.get(key))
        }
    }

    /**
     * Returns the receiver so the call can sit in a put chain. A null value leaves the key absent
     * rather than storing JSON null.
     */
    private fun JSONObject.putOptional(key: String, value: Any?): JSONObject {
        if (value != null) put(key, value)
        return this
    }

    /**
     * The four optional readers treat an absent key and an explicit JSON null alike and return
     * null for both.
     */
    private fun JSONObject.optionalString(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    private fun JSONObject.optionalDouble(key: String): Double? =
        if (has(key) && !isNull(key)) getDouble(key) else null

    private fun JSONObject.optionalInt(key: String): Int? =
        if (has(key) && !isNull(key)) getInt(key) else null

    private fun JSONObject.optionalLong(key: String): Long? =
        if (has(key) && !isNull(key)) getLong(key) else null
}
