/*
 * Chains onto an earlier comparator and breaks its ties by comparing display names with the
 * supplied string comparator.
 */
package org.alvora.app.ui.chat

import org.alvora.app.ui.model.NodeUi

class DisplayNameComparator(
    private val previous: Comparator<NodeUi>,
    private val nameComparator: Comparator<String>,
) : Comparator<NodeUi> {
    override fun compare(a: NodeUi, b: NodeUi): Int {
        val previousCompare = previous.compare(a, b)
        // Any nonzero result from the earlier comparator decides the order outright.
        if (previousCompare != 0) return previousCompare
        return nameComparator.compare(a.displayName, b.displayName)
    }
}
