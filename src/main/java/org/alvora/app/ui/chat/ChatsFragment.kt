/*
 * Shows one of three chat modes (direct, passive, server) as tabs over a message list, a composer,
 * a destination chooser and, in server mode, telemetry report dialogs. State comes from the
 * activity-wide view model through collectors started in observeUi, which fill contexts, messages,
 * nodes and telemetryReady and call render. render draws the header and controls for selectedMode,
 * then renderMessages hands that mode's messages to the adapter and decides whether to jump to the
 * newest row. Each submit, scroll, tab change or resume reschedules a single read-dwell job that
 * marks visible inbound messages read. Async callbacks recheck bindingReference because they can
 * finish after onDestroyView has cleared it.
 */
package org.alvora.app.ui.chat

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvora.app.R
import org.alvora.app.databinding.DialogTelemetryFormBinding
import org.alvora.app.databinding.FragmentChatsBinding
import org.alvora.app.ui.AlvoRaViewModel
import org.alvora.app.ui.model.ChatContextUi
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.model.MessageUi
import org.alvora.app.ui.model.NodeCategory
import org.alvora.app.ui.model.NodeUi

class ChatsFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; coroutines and list-commit callbacks
     * check it before touching views.
     */
    internal var bindingReference: FragmentChatsBinding? = null
    /**
     * Throws IllegalArgumentException when read while no view exists.
     */
    internal val binding get() = requireNotNull(bindingReference)
    internal val viewModel: AlvoRaViewModel by activityViewModels()
    private val messageAdapter = MessageAdapter()
    /**
     * Order must match the tab order added in configureTabs, because a tab's position indexes this
     * list.
     */
    private val modes = listOf(ChatMode.DIRECT, ChatMode.PASSIVE, ChatMode.SERVER)
    private var selectedMode = ChatMode.DIRECT
    /**
     * contexts, messages and nodes are replaced by the observeUi collectors; a mode missing from
     * contexts makes render draw nothing.
     */
    internal var contexts: Map<ChatMode, ChatContextUi> = emptyMap()
    internal var messages: Map<ChatMode, List<MessageUi>> = emptyMap()
    internal var nodes: List<NodeUi> = emptyList()
    /**
     * Blocks a second send until the view model returns from the first.
     */
    internal var sendInFlight = false
    /**
     * One of three conditions that enable the telemetry buttons in render.
     */
    internal var telemetryReady = false
    /**
     * Mode whose messages the adapter last received; a difference from selectedMode forces a jump
     * to the newest message.
     */
    private var renderedMode: ChatMode? = null
    /**
     * At most one pending acknowledgement; each schedule cancels the previous job.
     */
    private var readDwellJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view.
        bindingReference = FragmentChatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureTabs()
        configureMessages()
        configureComposer()
        configureTargetChooser()
        configureTelemetryActions()
        configureImeInsets()
        // Runs last so the first render finds the adapter, tab listener and inset handling already
        // in place.
        observeUi()
    }

    private fun configureTabs() {
        with(binding.chatTabs) {
            listOf(
                R.string.chat_tab_direct,
                R.string.chat_tab_passive,
                R.string.chat_tab_server,
            ).forEach { label ->
                addTab(newTab().setText(label))
            }
            // The fragment can outlive its view, so a recreated view selects the mode kept from
            // before.
            getTabAt(modes.indexOf(selectedMode))?.select()
            // Added after the saved tab is selected, so that restore does not trigger a render
            // before any state has arrived.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // For example, position 2 maps to SERVER.
                    selectedMode = modes[tab.position]
                    render()
                    scheduleVisibleReadAcknowledgement()
                }

                override fun onTabUnselected(tab: TabLayout.Tab) = Unit

                // Reselecting the open tab scrolls to the newest row; an empty list gives -1 and
                // is skipped.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    val lastPosition = messageAdapter.itemCount - 1
                    if (lastPosition >= 0) {
                        binding.messageList.smoothScrollToPosition(lastPosition)
                    }
                }
            })
        }
    }

    private fun configureMessages() {
        binding.messageList.apply {
            layoutManager = LinearLayoutManager(requireContext()).apply {
                // Short conversations sit at the bottom of the list, next to the composer.
                stackFromEnd = true
            }
            adapter = messageAdapter
            itemAnimator = null
            // Lets rows draw into the padding area instead of being cut off at the padding edge.
            clipToPadding = false
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Every scroll step reschedules, and because scheduling cancels the previous
                    // job, acknowledgement only fires once the list has rested for the dwell time.
                    scheduleVisibleReadAcknowledgement()
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        scheduleVisibleReadAcknowledgement()
                    }
                }
            })
        }
    }

    private fun configureComposer() {
        binding.messageInput.addTextChangedListener(SendButtonTextWatcher(binding, this))
        // The keyboard's send action sends the same way as the button; returning true consumes it,
        // other actions fall through.
        binding.messageInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCurrentMessage()
                true
            } else {
                false
            }
        }
        binding.sendButton.setOnClickListener { sendCurrentMessage() }
    }

    private fun configureTargetChooser() {
        binding.chatContextCard.setOnClickListener { showTargetChooser() }
    }

    private fun configureTelemetryActions() {
        binding.telemetrySosButton.setOnClickListener { showTelemetryDialog(TelemetryForm.SOS) }
        binding.telemetryWaterButton.setOnClickListener { showTelemetryDialog(TelemetryForm.WATER_LEVEL) }
        binding.telemetryResourceButton.setOnClickListener { showTelemetryDialog(TelemetryForm.RESOURCE) }
        binding.telemetryLocationButton.setOnClickListener {
            // Launched in the view lifecycle scope, so it is cancelled when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch { TelemetryLocationReport(this@ChatsFragment).report() }
        }
    }

    private fun configureImeInsets() {
        // Captured once so each inset pass computes from the original padding instead of adding to
        // the previous result.
        val baseBottomPadding = binding.chatRoot.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.chatRoot) { view, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // With a base of 16 px and a 800 px keyboard the bottom padding becomes 816 px; once
            // hidden it returns to 16 px.
            val keyboardPadding = if (imeVisible) imeBottom else 0
            view.updatePadding(bottom = baseBottomPadding + keyboardPadding)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        // Forces a first inset pass even if insets were already dispatched before the listener was
        // set.
        ViewCompat.requestApplyInsets(binding.chatRoot)
    }

    private fun observeUi() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors are cancelled when the view stops and relaunched when it starts again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each state flow gets its own collector; rendering also schedules the read dwell.
                ObserveUiLauncher(this@ChatsFragment).launchAll(this)
            }
        }
    }

    internal fun render() {
        // Nothing is drawn until contexts holds an entry for the selected mode.
        val context = currentContext() ?: return
        val avatar = when (context.mode) {
            ChatMode.DIRECT -> "D"
            ChatMode.PASSIVE -> "P"
            ChatMode.SERVER -> "S"
        }
        binding.chatAvatar.text = avatar
        binding.chatContextTitle.text = context.title
        binding.chatContextSubtitle.text = context.subtitle
        binding.routeBadge.text = context.routeLabel

        // The chevron is hidden in server mode because the target there is fixed, matching
        // showTargetChooser.
        binding.chatTargetChevron.isVisible = context.mode != ChatMode.SERVER
        binding.telemetryActions.isVisible = context.mode == ChatMode.SERVER
        // Telemetry needs server mode, permission to send and telemetryReady together.
        val telemetryEnabled = context.mode == ChatMode.SERVER && context.canSend && telemetryReady
        binding.telemetrySosButton.isEnabled = telemetryEnabled
        binding.telemetryLocationButton.isEnabled = telemetryEnabled
        binding.telemetryWaterButton.isEnabled = telemetryEnabled
        binding.telemetryResourceButton.isEnabled = telemetryEnabled

        binding.composerHint.text = context.composerHint
        binding.messageInput.isEnabled = context.canSend
        binding.messageInput.hint = context.composerHint
        // Disabled while a send is pending or the input is blank.
        binding.sendButton.isEnabled = context.canSend &&
            !sendInFlight &&
            binding.messageInput.text?.isNotBlank() == true

        renderMessages()
    }

    internal fun renderMessages() {
        // Can be reached from collectors after the view is gone.
        if (bindingReference == null) return
        val visibleMessages = messages[selectedMode].orEmpty()
        val layoutManager = binding.messageList.layoutManager as? LinearLayoutManager
        val previousCount = messageAdapter.itemCount
        val previousNewestId = messageAdapter.currentList.lastOrNull()?.id
        val lastVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
        // Near bottom means the last visible row is within the last three positions; with 20 rows,
        // position 17 counts and 16 does not. An empty list always counts.
        val wasNearBottom = previousCount == 0 || lastVisibleItem >= previousCount - 3
        val modeChanged = renderedMode != selectedMode
        val newestToSubmit = visibleMessages.lastOrNull()
        // A new outgoing newest message is the user's own send, so the list jumps to it even when
        // scrolled up.
        val newestWasAddedByThisDevice = newestToSubmit != null &&
            newestToSubmit.outgoing &&
            newestToSubmit.id != previousNewestId
        // Computed before submitList because it compares against the adapter's old list.
        val shouldScrollAfterSubmit = modeChanged || wasNearBottom || newestWasAddedByThisDevice
        renderedMode = selectedMode
        binding.emptyMessages.isVisible = visibleMessages.isEmpty()
        binding.messageList.isVisible = visibleMessages.isNotEmpty()
        val (emptyTitle, emptyBody) = when (selectedMode) {
            ChatMode.DIRECT -> R.string.chat_empty_direct_title to R.string.chat_empty_direct_body
            ChatMode.PASSIVE -> R.string.chat_empty_passive_title to R.string.chat_empty_passive_body
            ChatMode.SERVER -> R.string.chat_empty_server_title to R.string.chat_empty_server_body
        }
        binding.emptyMessagesTitle.setText(emptyTitle)
        binding.emptyMessagesBody.setText(emptyBody)
        // The callback runs once the new list is applied, so scroll and read positions refer to
        // the new rows.
        messageAdapter.submitList(visibleMessages) {
            // Rechecked because the commit can complete after the view was destroyed.
            if (visibleMessages.isNotEmpty() && shouldScrollAfterSubmit && bindingReference != null) {
                binding.messageList.scrollToPosition(visibleMessages.lastIndex)
            }
            scheduleVisibleReadAcknowledgement()
        }
    }

    private fun showTargetChooser() {
        // Server mode has no selectable target.
        if (selectedMode == ChatMode.SERVER) {
            Snackbar.make(binding.root, R.string.chat_server_target_fixed, Snackbar.LENGTH_LONG).show()
            return
        }

        val candidates = when (selectedMode) {
            // Direct mode offers only nodes in the five direct categories; passive mode offers
            // every known node.
            ChatMode.DIRECT -> nodes.filter {
                it.category in setOf(
                    NodeCategory.DIRECT_ONLINE,
                    NodeCategory.DIRECT_RECOVERING,
                    NodeCategory.DIRECT_CONNECTING,
                    NodeCategory.DIRECT_DISCOVERED,
                    NodeCategory.PREVIOUSLY_DIRECT,
                )
            }
            ChatMode.PASSIVE -> nodes
            ChatMode.SERVER -> emptyList()
        }.sortedWith(
            DisplayNameComparator(HopCountComparator(NodeCategoryComparator()), String.CASE_INSENSITIVE_ORDER),
        )

        if (candidates.isEmpty()) {
            Snackbar.make(
                binding.root,
                if (selectedMode == ChatMode.DIRECT) R.string.chat_choose_empty_direct
                else R.string.chat_choose_empty_passive,
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }

        // labels shares the sorted order of candidates, so the tapped index maps back to the same
        // node.
        val labels = candidates.map { node ->
            buildString {
                append(node.displayName)
                append("\n")
                append(getString(R.string.chat_target_item_detail, node.statusLabel, node.shortId))
            }
        }.toTypedArray()
        val title = if (selectedMode == ChatMode.DIRECT) R.string.chat_choose_direct_title
        else R.string.chat_choose_passive_title

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setItems(labels) { _, index ->
                viewModel.selectDestination(selectedMode, candidates[index].id)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    private fun showTelemetryDialog(form: TelemetryForm) {
        // A fresh dialog layout is inflated for every dialog.
        val dialogBinding = DialogTelemetryFormBinding.inflate(layoutInflater)

        val titleRes = when (form) {
            TelemetryForm.SOS -> R.string.telemetry_sos_title
            TelemetryForm.WATER_LEVEL -> R.string.telemetry_water_title
            TelemetryForm.RESOURCE -> R.string.telemetry_resource_title
        }

        // SOS shows only the message field (500 chars); water level shows quantity and note;
        // resource shows name (120 chars), quantity, unit and note.
        dialogBinding.telemetryPrimaryLayout.isVisible = form != TelemetryForm.WATER_LEVEL
        dialogBinding.telemetryPrimaryInput.filters = arrayOf(
            InputFilter.LengthFilter(if (form == TelemetryForm.SOS) 500 else 120),
        )
        dialogBinding.telemetryQuantityLayout.isVisible = form != TelemetryForm.SOS
        dialogBinding.telemetryUnitLayout.isVisible = form == TelemetryForm.RESOURCE
        dialogBinding.telemetryNoteLayout.isVisible = form != TelemetryForm.SOS

        dialogBinding.telemetryPrimaryLayout.hint = getString(
            if (form == TelemetryForm.SOS) R.string.telemetry_sos_message_hint
            else R.string.telemetry_resource_name_hint,
        )
        dialogBinding.telemetryQuantityLayout.hint = getString(
            if (form == TelemetryForm.WATER_LEVEL) R.string.telemetry_water_level_hint
            else R.string.telemetry_resource_quantity_hint,
        )
        dialogBinding.telemetryUnitLayout.hint = getString(R.string.telemetry_resource_unit_hint)
        dialogBinding.telemetryNoteLayout.hint = getString(R.string.telemetry_note_hint)

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(titleRes)
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton(R.string.telemetry_queue_action, null)
            .create()

        // The positive button's click is replaced after show, when getButton returns it, so a
        // failed validation leaves the dialog open; the dialog is handed to submitTelemetry.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val primary = dialogBinding.telemetryPrimaryInput.text?.toString()
                    ?.trim()
                    .orEmpty()
                val quantityRaw = dialogBinding.telemetryQuantityInput.text?.toString()
                    ?.trim()
                    .orEmpty()
                    .toDoubleOrNull()
                val unit = dialogBinding.telemetryUnitInput.text?.toString()
                    ?.trim()
                    .orEmpty()
                // Stays nullable here; null becomes an empty string at submission.
                val note = dialogBinding.telemetryNoteInput.text?.toString()
                    ?.trim()

                // Errors from the previous attempt are cleared so only current problems show.
                dialogBinding.telemetryPrimaryLayout.error = null
                dialogBinding.telemetryQuantityLayout.error = null
                dialogBinding.telemetryUnitLayout.error = null

                var valid = true
                if (form != TelemetryForm.WATER_LEVEL && primary.isEmpty()) {
                    dialogBinding.telemetryPrimaryLayout.error = getString(R.string.telemetry_required)
                    valid = false
                }
                // The range is inclusive and excludes negatives; "1e10" parses but exceeds the
                // resource limit of 1e9, and "NaN" or "Infinity" parse but fail isFinite.
                val maxNumber = if (form == TelemetryForm.WATER_LEVEL) {
                    100_000.0
                } else {
                    1_000_000_000.0
                }
                // SOS skips the quantity check, so a null quantity reaches submitTelemetry.
                if (form != TelemetryForm.SOS) {
                    if (quantityRaw == null ||
                        !quantityRaw.isFinite() ||
                        quantityRaw !in 0.0..maxNumber
                    ) {
                        dialogBinding.telemetryQuantityLayout.error = getString(R.string.telemetry_number_invalid)
                        valid = false
                    }
                }
                if (form == TelemetryForm.RESOURCE && unit.isEmpty()) {
                    dialogBinding.telemetryUnitLayout.error = getString(R.string.telemetry_required)
                    valid = false
                }
                // Every check runs before this return, so all invalid fields show errors at once.
                if (!valid) return@setOnClickListener

                viewLifecycleOwner.lifecycleScope.launch {
                    submitTelemetry(form, primary, quantityRaw, note = note.orEmpty(), unit = unit, dialog = dialog)
                }
            }
        }
        dialog.show()
    }

    private fun sendCurrentMessage() {
        val context = currentContext() ?: return
        if (!context.canSend || sendInFlight) return
        val text = binding.messageInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return

        // Set before launching so a second tap or keyboard action is rejected immediately.
        sendInFlight = true
        binding.sendButton.isEnabled = false
        // Captured so the message goes to the mode open at tap time, even if the tab changes
        // during the send.
        val mode = selectedMode
        viewLifecycleOwner.lifecycleScope.launch {
            val stored = viewModel.sendMessage(mode, text).isSuccess
            if (bindingReference != null && stored) {
                val currentText = binding.messageInput.text?.toString()?.trim()
                // Cleared only when the text is unchanged, so edits typed during the send survive;
                // a failed send keeps the text.
                if (currentText == text) {
                    binding.messageInput.text?.clear()
                }
            }
            // Reset even when the view is gone.
            sendInFlight = false
            if (bindingReference != null) {
                // Re-evaluated against the current context, not the one captured at send time.
                binding.sendButton.isEnabled = currentContext()?.canSend == true &&
                    binding.messageInput.text?.isNotBlank() == true
            }
        }
    }

    internal fun currentContext(): ChatContextUi? = contexts[selectedMode]

    override fun onResume() {
        super.onResume()
        // Scheduling does nothing below RESUMED, so resuming must start the dwell again.
        scheduleVisibleReadAcknowledgement()
    }

    private fun scheduleVisibleReadAcknowledgement() {
        // Cancelled before the guard, so an earlier pending job cannot fire after the fragment
        // pauses.
        readDwellJob?.cancel()
        // The binding check comes first because reading viewLifecycleOwner without a view throws.
        if (bindingReference == null ||
            !viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return
        val targetMode = selectedMode
        readDwellJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(READ_DWELL_MILLIS)
            // After the delay, a changed tab, a pause or a destroyed view discards the
            // acknowledgement.
            if (bindingReference == null ||
                selectedMode != targetMode ||
                !viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                return@launch
            }
            val layoutManager = binding.messageList.layoutManager as? LinearLayoutManager
                ?: return@launch
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            // Empty lists report -1 positions and are skipped.
            if (first < 0 || last < first) return@launch
            // Rows 3 to 5 with 3 and 4 inbound and 5 outgoing give the ids of rows 3 and 4;
            // getOrNull skips positions past the current list and the set removes duplicates.
            val visibleInboundIds = (first..last)
                .mapNotNull { position -> messageAdapter.currentList.getOrNull(position) }
                .filter { !it.outgoing }
                .mapTo(mutableSetOf()) { it.id }
            viewModel.markMessagesRead(targetMode, visibleInboundIds)
        }
    }

    /**
     * Selects the fields shown, their limits and the validation in showTelemetryDialog.
     */
    enum class TelemetryForm { SOS, WATER_LEVEL, RESOURCE }

    override fun onDestroyView() {
        // The adapter is a fragment field that outlives the view, so it is detached from the list
        // before the binding is dropped.
        readDwellJob?.cancel()
        readDwellJob = null
        sendInFlight = false
        binding.messageList.adapter = null
        bindingReference = null
        super.onDestroyView()
    }

    private companion object {
        const val READ_DWELL_MILLIS = 800L
    }
}
