/*
 * Server route classes, with preference running from 0 for LIVE_LEASED to 3 for DTN.
 */
package org.alvora.app.core.mesh

enum class ServerRouteClass(val preference: Int) {
    LIVE_LEASED(0),
    LIVE_STORE_ONLY(1),
    LIVE_LEGACY_OR_UNKNOWN(2),
    DTN(3),
}
