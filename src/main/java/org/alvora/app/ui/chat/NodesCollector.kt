/*
 * Stores each emitted node list on the fragment.
 */
package org.alvora.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.alvora.app.ui.model.NodeUi

internal class NodesCollector(
    private val fragment: ChatsFragment,
) : FlowCollector<List<NodeUi>> {
    override suspend fun emit(value: List<NodeUi>) {
        // Unlike the other collectors here, no redraw follows this assignment.
        fragment.nodes = value
    }
}
