/*
 * Turns a list of NodeUi into a grouped RecyclerView list of section headers and node rows. The
 * setters of query and filter, and submitNodes, all call rebuild. rebuild filters the stored
 * nodes, groups them by NodeCategory in enum order and puts a Section row before each group that
 * isn't empty. Nodes inside a group are sorted by lowercased display name, and the rows go to
 * ListAdapter for diffing. DiffCallback matches rows by stableKey, and onContentChanged runs once
 * the new list has been committed.
 */
package org.alvora.app.ui.nodes

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.alvora.app.R
import org.alvora.app.databinding.ItemNodeBinding
import org.alvora.app.databinding.ItemSectionHeaderBinding
import org.alvora.app.ui.model.NodeCategory
import org.alvora.app.ui.model.NodeFilter
import org.alvora.app.ui.model.NodeUi

class NodeListAdapter : ListAdapter<NodeListAdapter.Row, RecyclerView.ViewHolder>(DiffCallback) {
    /**
     * Each assignment rebuilds the whole list, even when the new value equals the old one.
     */
    var query: String = ""
        set(value) { field = value; rebuild() }
    var filter: NodeFilter = NodeFilter.ALL
        set(value) { field = value; rebuild() }
    /**
     * Keeps the unfiltered input, so a change of query or filter can recompute the rows without
     * the caller resubmitting.
     */
    private var sourceNodes: List<NodeUi> = emptyList()
    /**
     * Invoked from the submitList commit callback, so it fires only after the diffed rows are in
     * place.
     */
    var onContentChanged: (() -> Unit)? = null

    fun submitNodes(nodes: List<NodeUi>) {
        sourceNodes = nodes
        rebuild()
    }

    /**
     * Any type other than VIEW_SECTION becomes a node row in onCreateViewHolder, so these two
     * mappings must stay in step.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is Row.Section -> VIEW_SECTION
        is Row.Node -> VIEW_NODE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_SECTION) {
            SectionViewHolder(ItemSectionHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            NodeViewHolder(ItemNodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

    /**
     * The casts depend on getItemViewType having picked the matching holder type for this
     * position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is Row.Section -> (holder as SectionViewHolder).bind(item)
            is Row.Node -> (holder as NodeViewHolder).bind(item.value)
        }
    }

    private fun rebuild() {
        // The query is normalized once per rebuild. For example, "  Relay " becomes "relay", which
        // matches a displayName of "Relay-7". A blank query becomes empty, and then every node
        // passes the search.
        val normalizedQuery = query.trim().lowercase(Locale.getDefault())
        val filtered = sourceNodes.filter { node ->
            val matchesFilter = when (filter) {
                NodeFilter.ALL -> true
                // NEARBY and OFFLINE are exact complements over LIVE_NEARBY_CATEGORIES, so each
                // node passes exactly one of them.
                NodeFilter.NEARBY -> node.category in LIVE_NEARBY_CATEGORIES
                NodeFilter.OFFLINE -> node.category !in LIVE_NEARBY_CATEGORIES
            }
            // A node passes if any of its display name, short id or route label contains the
            // query, with case ignored.
            val matchesSearch = normalizedQuery.isEmpty() || listOf(node.displayName, node.shortId, node.routeLabel)
                .any { it.lowercase(Locale.getDefault()).contains(normalizedQuery) }
            matchesFilter && matchesSearch
        }
        val rows = buildList<Row> {
            // Sections follow enum declaration order. For example, 3 online nodes and no
            // recovering ones yield Section(DIRECT_ONLINE, 3) followed by three Node rows, with no
            // recovering header.
            NodeCategory.entries.forEach { category ->
                val group = filtered.filter { it.category == category }
                if (group.isEmpty()) return@forEach
                // The count is taken after filtering, so the header shows how many nodes matched,
                // not the total in that category.
                add(Row.Section(category, group.size))
                group.sortedBy { it.displayName.lowercase(Locale.getDefault()) }.forEach { add(Row.Node(it)) }
            }
        }
        submitList(rows) { onContentChanged?.invoke() }
    }

    sealed interface Row {
        val stableKey: String
        /**
         * The "section:" and "node:" prefixes keep header keys from colliding with node keys.
         */
        data class Section(val category: NodeCategory, val count: Int) : Row { override val stableKey = "section:${category.name}" }
        data class Node(val value: NodeUi) : Row { override val stableKey = "node:${value.id}" }
    }

    private object DiffCallback : DiffUtil.ItemCallback<Row>() {
        override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem.stableKey == newItem.stableKey
        /**
         * Data-class equality means a header whose count changed is treated as the same item with
         * new content, so only that row is rebound.
         */
        override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
    }

    class SectionViewHolder(private val binding: ItemSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Row.Section) {
            binding.sectionTitle.setText(
                when (item.category) {
                    NodeCategory.DIRECT_ONLINE -> R.string.nodes_section_online
                    NodeCategory.DIRECT_RECOVERING -> R.string.nodes_section_recovering
                    NodeCategory.DIRECT_CONNECTING -> R.string.nodes_section_connecting
                    NodeCategory.DIRECT_DISCOVERED -> R.string.nodes_section_discovered
                    NodeCategory.PREVIOUSLY_DIRECT -> R.string.nodes_section_previous
                    NodeCategory.PREVIOUSLY_DISCOVERED -> R.string.nodes_section_previously_discovered
                    NodeCategory.KNOWN_VIA_MESH -> R.string.nodes_section_mesh
                },
            )
            binding.sectionCount.text = binding.root.context.getString(R.string.integer_value, item.count)
        }
    }

    class NodeViewHolder(private val binding: ItemNodeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(node: NodeUi) {
            val context = binding.root.context
            // The avatar shows the uppercased first character of the name, or "N" when the name is
            // empty.
            binding.nodeAvatar.text = node.displayName.firstOrNull()?.uppercase() ?: "N"
            binding.nodeName.text = node.displayName
            binding.nodeShortId.text = node.shortId
            binding.nodeStatus.text = node.statusLabel
            binding.nodeLastSeen.text = node.lastSeenLabel
            binding.nodeRoute.text = node.routeLabel
            // Hop count and signal label are joined with a bullet, and whichever is null is
            // dropped.
            binding.nodeMeta.text = listOfNotNull(
                node.hopCount?.let { context.resources.getQuantityString(R.plurals.nodes_hop_count, it, it) },
                node.signalLabel,
            ).joinToString(" • ")
            // Hides the meta line when both parts are missing, since the joined text is then
            // blank.
            binding.nodeMeta.isVisible = binding.nodeMeta.text.isNotBlank()
            // Any category outside the four direct ones gets the muted color here and the
            // surface-variant tint below.
            val statusColor = ContextCompat.getColor(context, when (node.category) {
                NodeCategory.DIRECT_ONLINE -> R.color.mesh_success
                NodeCategory.DIRECT_RECOVERING -> R.color.mesh_warning
                NodeCategory.DIRECT_CONNECTING -> R.color.mesh_primary
                NodeCategory.DIRECT_DISCOVERED -> R.color.mesh_secondary
                else -> R.color.mesh_text_muted
            })
            val softColor = ContextCompat.getColor(context, when (node.category) {
                NodeCategory.DIRECT_ONLINE -> R.color.mesh_primary_soft
                NodeCategory.DIRECT_RECOVERING -> R.color.mesh_warning_soft
                NodeCategory.DIRECT_CONNECTING -> R.color.mesh_primary_soft
                NodeCategory.DIRECT_DISCOVERED -> R.color.mesh_secondary_soft
                else -> R.color.mesh_surface_variant
            })
            binding.nodeStatusDot.backgroundTintList = ColorStateList.valueOf(statusColor)
            binding.nodeAvatar.backgroundTintList = ColorStateList.valueOf(softColor)
        }
    }

    private companion object {
        const val VIEW_SECTION = 0
        const val VIEW_NODE = 1
        /**
         * Defines what NEARBY keeps, and OFFLINE keeps everything outside this set.
         */
        val LIVE_NEARBY_CATEGORIES = setOf(
            NodeCategory.DIRECT_ONLINE,
            NodeCategory.DIRECT_RECOVERING,
            NodeCategory.DIRECT_CONNECTING,
            NodeCategory.DIRECT_DISCOVERED,
        )
    }
}
