/*
 * Bundles a dial token and endpoint with the preferred-dialer flag and eligibility time.
 */
package org.alvora.app.core.transport.lan

data class LanDialRequest(
    val token: LanDialToken,
    val endpoint: LanPeerEndpoint,
    val preferredDialer: Boolean,
    val eligibleAtMillis: Long,
)
