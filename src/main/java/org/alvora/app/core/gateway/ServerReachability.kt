/*
 * Server reachability states parsed from exact, case-sensitive wire strings; any other value
 * throws IllegalArgumentException.
 */
package org.alvora.app.core.gateway

enum class ServerReachability(val wireValue: String) {
    LEASED("leased"),
    STORE_ONLY("store_only"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(value: String): ServerReachability =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("Unsupported server reachability")
    }
}
