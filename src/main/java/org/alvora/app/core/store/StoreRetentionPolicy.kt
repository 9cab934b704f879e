/*
 * Keeps the terminal bundle states as lists and as ordinal lists, with predicates for anti-entropy
 * and reclamation checks.
 */
package org.alvora.app.core.store

/**
 * Bundle states excluded from anti-entropy and states whose bundles may be reclaimed.
 */
object StoreRetentionPolicy {
    private val antiEntropyTerminal = listOf(BundleState.READ, BundleState.FAILED, BundleState.EXPIRED)
    private val safelyReclaimableTerminal = listOf(BundleState.READ, BundleState.FAILED, BundleState.EXPIRED)

    /**
     * These ordinals follow BundleState declaration order, so reordering that enum changes them.
     */
    val antiEntropyExcludedOrdinals: List<Int> = antiEntropyTerminal.map(BundleState::ordinal)
    val safelyReclaimableOrdinals: List<Int> = safelyReclaimableTerminal.map(BundleState::ordinal)

    fun isAntiEntropyEligible(state: BundleState): Boolean = state !in antiEntropyTerminal

    fun isSafelyReclaimableTerminal(state: BundleState): Boolean = state in safelyReclaimableTerminal
}
