/*
 * Three outcomes of a Wi-Fi Direct band check, one allowing an unknown band.
 */
package org.alvora.app.core.transport.wifidirect

enum class WifiDirectBandDecision {
    UNKNOWN_ALLOW,
    VERIFIED_24_GHZ,
    REJECT_OUT_OF_BAND,
}
