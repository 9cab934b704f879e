/*
 * Names the discovery step that a LanDiscoveryFailure refers to.
 */
package org.alvora.app.core.transport.lan

enum class LanDiscoveryOperation {
    REGISTRATION,
    DISCOVERY,
    RESOLUTION,
}
