/*
 * Returns the host activity's view-model store, so view models are scoped to the activity rather
 * than this fragment.
 */
package org.alvora.app.ui.chat

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
