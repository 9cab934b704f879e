/*
 * Shows the node list from the activity's shared view model, with a search box and a chip group
 * that narrow what the adapter shows, plus a row of per-category counts. While the view is at
 * least started, each node list from the view model goes to renderNodes, which hands it to the
 * adapter and recounts the categories. Search text and chip changes set the adapter's query and
 * filter instead. Each of these paths ends in updateEmptyState, which swaps the list for an empty
 * message. The binding exists only between onCreateView and onDestroyView.
 */
package org.alvora.app.ui.nodes

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import org.alvora.app.R
import org.alvora.app.databinding.FragmentNodesBinding
import org.alvora.app.ui.AlvoRaViewModel
import org.alvora.app.ui.model.NodeCategory
import org.alvora.app.ui.model.NodeFilter
import org.alvora.app.ui.model.NodeUi

class NodesFragment : Fragment() {
    private var bindingReference: FragmentNodesBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when bindingReference is null.
     */
    private val binding
        get() = requireNotNull(bindingReference)
    /**
     * activityViewModels gives this fragment the same instance as its activity and any other
     * fragment using that activity scope.
     */
    private val viewModel: AlvoRaViewModel by activityViewModels()
    private val nodeAdapter = NodeListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bindingReference = FragmentNodesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.nodeList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = nodeAdapter
            clipToPadding = false
        }
        // Keeps the empty message in step when the adapter reports that its content changed.
        nodeAdapter.onContentChanged = { updateEmptyState() }

        binding.nodeSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                nodeAdapter.query = s?.toString().orEmpty()
                updateEmptyState()
            }
        })
        binding.nodeFilterGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            val filter = when (checkedIds.firstOrNull()) {
                R.id.filterOnline -> NodeFilter.NEARBY
                R.id.filterOffline -> NodeFilter.OFFLINE
                else -> NodeFilter.ALL
            }
            nodeAdapter.filter = filter
            updateEmptyState()
        }
        // Starts the chip group on the all chip, which updateEmptyState treats as not filtering.
        binding.filterAll.isChecked = true

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and relaunched when it
            // starts again, and it ends with the view's lifecycle.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.nodes.collect(::renderNodes)
            }
        }
    }

    private fun renderNodes(nodes: List<NodeUi>) {
        nodeAdapter.submitNodes(nodes)
        binding.onlineCount.text = getString(
            R.string.integer_value,
            nodes.count { it.category == NodeCategory.DIRECT_ONLINE }
        )
        binding.recoveringCount.text = getString(
            R.string.integer_value,
            nodes.count {
                // Recovering and connecting share one counter, so nodes in DIRECT_ONLINE,
                // DIRECT_CONNECTING and DIRECT_RECOVERING show online 1 and recovering 2.
                it.category == NodeCategory.DIRECT_RECOVERING ||
                    it.category == NodeCategory.DIRECT_CONNECTING
            }
        )
        binding.discoveredCount.text = getString(
            R.string.integer_value,
            nodes.count { it.category == NodeCategory.DIRECT_DISCOVERED }
        )
        binding.previousCount.text = getString(
            R.string.integer_value,
            nodes.count {
                // Both former categories share the previous counter.
                it.category == NodeCategory.PREVIOUSLY_DIRECT ||
                    it.category == NodeCategory.PREVIOUSLY_DISCOVERED
            }
        )
        binding.meshKnownCount.text = getString(
            R.string.integer_value,
            nodes.count { it.category == NodeCategory.KNOWN_VIA_MESH }
        )
        // The counts above use the full list, while the empty check uses the adapter's itemCount,
        // which reflects the query and filter.
        updateEmptyState()
    }

    private fun updateEmptyState() {
        // Returns when there is no view, so a call after onDestroyView does nothing.
        if (bindingReference == null) return
        val empty = nodeAdapter.itemCount == 0
        binding.nodesEmpty.isVisible = empty
        binding.nodeList.isVisible = nodeAdapter.itemCount > 0
        // A query or a filter other than "all" means the empty list is due to narrowing
        val searching = binding.nodeSearch.text.isNullOrBlank().not() ||
            binding.nodeFilterGroup.checkedChipId != R.id.filterAll
        binding.nodesEmptyTitle.setText(
            if (searching) R.string.nodes_empty_filter_title else R.string.nodes_empty_title
        )
        binding.nodesEmptyBody.setText(
            if (searching) R.string.nodes_empty_filter_body else R.string.nodes_empty_body
        )
    }

    override fun onDestroyView() {
        // The adapter is a fragment field and outlives the view, so its callback and the list's
        // hold on it are cleared before the binding is dropped.
        nodeAdapter.onContentChanged = null
        binding.nodeList.adapter = null
        bindingReference = null
        super.onDestroyView()
    }
}
