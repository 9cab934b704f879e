/*
 * Copies only the mesh-ready flag from each node summary onto the fragment, then redraws the
 * fragment.
 */
package org.alvora.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import org.alvora.app.ui.model.NodeSummaryUi

internal class NodeSummaryCollector(
    private val fragment: ChatsFragment,
) : FlowCollector<NodeSummaryUi> {
    override suspend fun emit(value: NodeSummaryUi) {
        fragment.telemetryReady = value.meshReady
        fragment.render()
    }
}
