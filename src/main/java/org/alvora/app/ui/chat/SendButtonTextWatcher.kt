/*
 * Recomputes whether the send button is enabled after each edit to the watched text.
 */
package org.alvora.app.ui.chat

import android.text.Editable
import android.text.TextWatcher
import org.alvora.app.databinding.FragmentChatsBinding

class SendButtonTextWatcher(
    private val binding: FragmentChatsBinding,
    private val fragment: ChatsFragment,
) : TextWatcher {
    /**
     * Only the after-edit callback matters, so the other two do nothing.
     */
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Enabled only when no send is in flight, a current context exists and allows sending, and
        // the text is not blank; a null context counts as unable to send.
        binding.sendButton.isEnabled =
            !fragment.sendInFlight && fragment.currentContext()?.canSend == true && !s.isNullOrBlank()
    }
}
