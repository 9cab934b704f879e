/*
 * Renders chat messages in a RecyclerView and styles each row by whether it is outgoing or
 * incoming. ListAdapter diffs each submitted list through DiffCallback. It matches rows by message
 * id and rebinds rows whose MessageUi is no longer equal. Stable ids derived from the same id keep
 * item animations tied to each message. The view holder resets every visible property on each
 * bind, because recycled views keep state from earlier messages.
 */
package org.alvora.app.ui.chat

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import org.alvora.app.R
import org.alvora.app.databinding.ItemMessageBinding
import org.alvora.app.ui.model.DeliveryStage
import org.alvora.app.ui.model.MessageUi

class MessageAdapter : ListAdapter<MessageUi, MessageAdapter.MessageViewHolder>(DiffCallback) {

    init {
        setHasStableIds(true)
    }

    /**
     * The stable id is the message id's hash code widened to Long, so it stays fixed across
     * rebinds while the id does.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val binding = ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MessageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class MessageViewHolder(
        private val binding: ItemMessageBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MessageUi) {
            val context = binding.root.context
            (binding.messageBubbleCard.layoutParams as FrameLayout.LayoutParams).apply {
                // Outgoing bubbles align to the end edge and incoming ones to the start. The
                // params are set back on the card so the change takes effect.
                gravity = if (item.outgoing) Gravity.END else Gravity.START
            }.also(binding.messageBubbleCard::setLayoutParams)

            binding.messageSenderText.isVisible = !item.outgoing
            binding.messageSenderText.text = item.senderLabel
            binding.messageBodyText.text = item.body
            // Joins the time and route labels with a bullet and drops blank ones. For example,
            // time "10:02" with a blank route gives just "10:02".
            binding.messageMetaText.text = listOf(item.timeLabel, item.routeLabel)
                .filter { it.isNotBlank() }
                .joinToString(" • ")

            binding.messageDeliveryText.text = item.deliveryLabel
            binding.messageDeliveryText.isVisible = item.outgoing
            binding.messageDeliveryIcon.isVisible = item.outgoing

            // Each color comes from the primary palette for outgoing messages and the incoming
            // palette otherwise. The muted meta color is reused for the delivery text and icon
            // tint.
            val bubbleColor = ContextCompat.getColor(
                context,
                if (item.outgoing) R.color.mesh_primary else R.color.mesh_message_incoming,
            )
            val bodyColor = ContextCompat.getColor(
                context,
                if (item.outgoing) R.color.mesh_on_primary else R.color.mesh_text_primary,
            )
            val metaColor = ContextCompat.getColor(
                context,
                if (item.outgoing) R.color.mesh_on_primary_muted else R.color.mesh_text_secondary,
            )

            binding.messageBubbleCard.setCardBackgroundColor(bubbleColor)
            binding.messageBodyText.setTextColor(bodyColor)
            binding.messageMetaText.setTextColor(metaColor)
            binding.messageDeliveryText.setTextColor(metaColor)
            binding.messageDeliveryIcon.imageTintList = ColorStateList.valueOf(metaColor)

            // Queued and failed stages get their own icons, and every other stage shows the
            // received icon.
            val deliveryIcon = when (item.deliveryStage) {
                DeliveryStage.QUEUED_LOCAL -> R.drawable.ic_delivery_queued
                DeliveryStage.FAILED -> R.drawable.ic_warning
                else -> R.drawable.ic_delivery_received
            }
            binding.messageDeliveryIcon.setImageResource(deliveryIcon)
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<MessageUi>() {
        /**
         * Row identity is the message id. Content equality uses MessageUi's equals, so any changed
         * field triggers a rebind.
         */
        override fun areItemsTheSame(oldItem: MessageUi, newItem: MessageUi): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: MessageUi, newItem: MessageUi): Boolean = oldItem == newItem
    }
}
