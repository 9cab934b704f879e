/*
 * Says whether the epoch advanced and lists cancelled dial tokens, empty by default.
 */
package org.alvora.app.core.transport.lan

data class LanEpochAdvanceResult(
    val advanced: Boolean,
    val cancelledDials: List<LanDialToken> = emptyList(),
)
