/*
 * Collects the view model's node summary and suspends while collection runs.
 */
package org.alvora.app.ui.chat

internal class NodeSummaryObserver(
    private val fragment: ChatsFragment,
) {
    suspend fun observe() {
        fragment.viewModel.nodeSummary.collect(NodeSummaryCollector(fragment))
    }
}
