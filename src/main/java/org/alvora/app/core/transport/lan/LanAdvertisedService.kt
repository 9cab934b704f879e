/*
 * Holds the service the local device advertises on the LAN; the init block rejects bad values at
 * construction, so every instance has already passed these checks.
 */
package org.alvora.app.core.transport.lan

data class LanAdvertisedService(
    val instanceName: String,
    val serviceType: String,
    val port: Int,
    val attributes: Map<String, String> = emptyMap(),
) {
    init {
        // Values with surrounding spaces throw instead of being trimmed, e.g. " peer".
        require(instanceName.isNotBlank() && instanceName == instanceName.trim()) {
            "instanceName is required and must not have surrounding whitespace"
        }
        require(serviceType.isNotBlank() && serviceType == serviceType.trim()) {
            "serviceType is required and must not have surrounding whitespace"
        }
        require(port in 1..LanTransportConfig.MAX_PORT) { "port is out of range" }
        require(attributes.keys.all(String::isNotBlank)) {
            "TXT attribute names must not be blank"
        }
    }
}
