/*
 * Tracks one running refresh. request returns true only when no pass is running, and otherwise
 * marks a follow-up. complete ends the pass and returns true if any requests came meanwhile,
 * collapsing them into one.
 */
package org.alvora.app.core.transport.wifidirect

/** Combines overlapping refresh requests into one sequential follow-up pass. */
class CoalescedRefreshGate {
    var inFlight: Boolean = false
        private set

    private var refreshPending = false

    fun request(): Boolean {
        if (inFlight) {
            refreshPending = true
            return false
        }
        inFlight = true
        return true
    }

    fun complete(): Boolean {
        if (!inFlight) return false
        inFlight = false
        val shouldRunAgain = refreshPending
        refreshPending = false
        return shouldRunAgain
    }

    fun reset() {
        inFlight = false
        refreshPending = false
    }
}
