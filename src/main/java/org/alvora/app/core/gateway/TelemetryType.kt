/*
 * Gives each telemetry kind a fixed lowercase string in wireValue, and each TelemetryPayload
 * subtype reports one constant.
 */
package org.alvora.app.core.gateway

enum class TelemetryType(
    val wireValue: String,
) {
    GPS(
        wireValue = "gps",
    ),

    WATER_LEVEL(
        wireValue = "water_level",
    ),

    RESOURCE(
        wireValue = "resource",
    ),

    SOS(
        wireValue = "sos",
    ),

    STATUS(
        wireValue = "status",
    ),

    TOPOLOGY(
        wireValue = "topology",
    ),
}
