/*
 * Shows a list of CapabilityUi rows in a RecyclerView. Lists given to the ListAdapter are diffed
 * off the main thread with DiffCallback, and only changed rows are rebound. Each row is inflated
 * once in onCreateViewHolder. After that, the holder's bind fills it in: an icon chosen by kind
 * and a three-color set chosen by state, resolved against the row's own context.
 */
package org.alvora.app.ui.node

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.alvora.app.R
import org.alvora.app.databinding.ItemCapabilityBinding
import org.alvora.app.ui.model.CapabilityKind
import org.alvora.app.ui.model.CapabilityState
import org.alvora.app.ui.model.CapabilityUi

class CapabilityAdapter : ListAdapter<CapabilityUi, CapabilityAdapter.CapabilityViewHolder>(DiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CapabilityViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. Attaching
        // it here as well would add it twice.
        val binding = ItemCapabilityBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return CapabilityViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CapabilityViewHolder, position: Int) {
        // getItem reads from the list most recently committed by submitList.
        holder.bind(getItem(position))
    }

    class CapabilityViewHolder(
        private val binding: ItemCapabilityBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Every view property is set on each call because holders are recycled. Any tint left
         * unset would carry over from the previous item.
         */
        fun bind(item: CapabilityUi) {
            val context = binding.root.context
            binding.capabilityIcon.setImageResource(iconFor(item.kind))
            binding.capabilityTitle.text = item.title
            binding.capabilityDetail.text = item.detail
            binding.capabilityStatus.text = item.statusLabel

            // The when over state is exhaustive, so a new CapabilityState value will not compile
            // until it is given a color set here.
            val colors = when (item.state) {
                CapabilityState.READY -> CapabilityColors(
                    icon = R.color.mesh_success,
                    soft = R.color.mesh_success_soft,
                    label = R.color.mesh_success_deep,
                )

                CapabilityState.ACTION_NEEDED -> CapabilityColors(
                    icon = R.color.mesh_warning,
                    soft = R.color.mesh_warning_soft,
                    label = R.color.mesh_warning_deep,
                )

                CapabilityState.LIMITED -> CapabilityColors(
                    icon = R.color.mesh_secondary,
                    soft = R.color.mesh_secondary_soft,
                    label = R.color.mesh_secondary_deep,
                )

                CapabilityState.NOT_SUPPORTED -> CapabilityColors(
                    icon = R.color.mesh_text_muted,
                    soft = R.color.mesh_surface_variant,
                    label = R.color.mesh_text_secondary,
                )
            }

            // Resource ids become ARGB values here on each bind, so the current theme's color
            // resources apply.
            val resolvedIcon = ContextCompat.getColor(context, colors.icon)
            val resolvedSoft = ContextCompat.getColor(context, colors.soft)
            val resolvedLabel = ContextCompat.getColor(context, colors.label)

            binding.capabilityIcon.imageTintList = ColorStateList.valueOf(resolvedIcon)
            binding.capabilityIconContainer.setCardBackgroundColor(resolvedSoft)
            // The status chip uses the same soft tint as the icon container, and the deeper label
            // color is used for its text.
            binding.capabilityStatus.backgroundTintList = ColorStateList.valueOf(resolvedSoft)
            binding.capabilityStatus.setTextColor(resolvedLabel)
        }

        /**
         * Exhaustive like the color mapping: every CapabilityKind must map to a drawable resource.
         */
        private fun iconFor(kind: CapabilityKind): Int {
            return when (kind) {
                CapabilityKind.MOBILE -> R.drawable.ic_capability_mobile
                CapabilityKind.INTERNET -> R.drawable.ic_capability_internet
                CapabilityKind.WIFI -> R.drawable.ic_capability_wifi
                CapabilityKind.DIRECT_WIFI -> R.drawable.ic_capability_wifi_direct
                CapabilityKind.BLE -> R.drawable.ic_capability_ble
                CapabilityKind.GPS -> R.drawable.ic_capability_gps
                CapabilityKind.PERMISSION -> R.drawable.ic_capability_permission
                CapabilityKind.STORAGE -> R.drawable.ic_capability_storage
                CapabilityKind.MESH_RUNTIME -> R.drawable.ic_capability_mesh
            }
        }
    }

    /**
     * Holds color resource ids rather than resolved colors. bind resolves them.
     */
    private data class CapabilityColors(
        val icon: Int,
        val soft: Int,
        val label: Int,
    )

    private object DiffCallback : DiffUtil.ItemCallback<CapabilityUi>() {
        override fun areItemsTheSame(oldItem: CapabilityUi, newItem: CapabilityUi): Boolean {
            // Rows are matched by kind alone. For example, a MOBILE item whose state changes from
            // LIMITED to READY keeps its position and is rebound in place rather than removed and
            // reinserted.
            return oldItem.kind == newItem.kind
        }

        override fun areContentsTheSame(oldItem: CapabilityUi, newItem: CapabilityUi): Boolean {
            // Relies on CapabilityUi's equals. When it reports a difference for a same-kind item,
            // onBindViewHolder runs again for that row.
            return oldItem == newItem
        }
    }
}
