/*
 * Maps gateway reachability wire strings to entries by exact, case-sensitive match, so unknown
 * strings throw instead of falling back to UNKNOWN.
 */
package org.alvora.app.core.gateway

enum class GatewayReachability(val wireValue: String) {
    LIVE("live"),
    DTN("dtn"),
    ISOLATED("isolated"),
    UNKNOWN("unknown"),
    ;

    companion object {
        fun fromWire(value: String): GatewayReachability {
            return entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("Unsupported gateway reachability")
        }
    }
}
