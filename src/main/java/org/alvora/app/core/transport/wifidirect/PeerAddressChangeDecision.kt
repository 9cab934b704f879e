/*
 * Four outcomes that PeerAddressRotationPolicy.decide returns for a peer observation.
 */
package org.alvora.app.core.transport.wifidirect

enum class PeerAddressChangeDecision {
    REFRESH,
    ROTATE,
    REJECT_IN_USE,
    REJECT_CONCURRENT_FRESH,
}
