/*
 * Collects the view model's chat contexts and suspends while collection runs.
 */
package org.alvora.app.ui.chat

internal class ChatContextsObserver(
    private val fragment: ChatsFragment,
) {
    suspend fun observe() {
        fragment.viewModel.chatContexts.collect(ChatContextsCollector(fragment))
    }
}
