/*
 * Starts one coroutine per view-model flow in the given scope, so all four collections run at the
 * same time.
 */
package org.alvora.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ObserveUiLauncher(
    private val fragment: ChatsFragment,
) {
    fun launchAll(scope: CoroutineScope) {
        // Each observe call suspends while it collects, so running them in one coroutine would
        // stall every flow after the first.
        scope.launch { ChatContextsObserver(fragment).observe() }
        scope.launch { MessagesObserver(fragment).observe() }
        scope.launch { NodesObserver(fragment).observe() }
        scope.launch { NodeSummaryObserver(fragment).observe() }
    }
}
