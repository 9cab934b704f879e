/*
 * Renders the local mesh node's status screen: node summary, capability list, gateway state,
 * battery energy use and location telemetry. Five view model flows are collected while the view is
 * at least STARTED, and each one feeds its own render method. The latest summary and location
 * telemetry are cached so click handlers and the location button's enabled state can use them
 * later. Runtime permissions are requested through one shared launcher, and a flag tells its
 * callback whether to start the mesh afterwards. Diagnostics can be copied to the clipboard, and
 * the node can be renamed through a dialog.
 */
package org.alvora.app.ui.node

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import org.alvora.app.R
import org.alvora.app.core.transport.wifidirect.WifiDirectCapabilityPolicy
import org.alvora.app.databinding.DialogNodeNameBinding
import org.alvora.app.databinding.FragmentMyNodeBinding
import org.alvora.app.runtime.AlvoRaDiagnosticLog
import org.alvora.app.ui.AlvoRaViewModel
import org.alvora.app.ui.model.BatteryEnergyUi
import org.alvora.app.ui.model.BatteryEnergyUiState
import org.alvora.app.ui.model.GatewayUi
import org.alvora.app.ui.model.LocationTelemetryUi
import org.alvora.app.ui.model.NodeSummaryUi
import java.util.Locale

class MyNodeFragment : Fragment() {
    /**
     * Holds the binding only between onCreateView and onDestroyView. Callbacks that may run
     * outside that window check this field before touching views.
     */
    private var bindingReference: FragmentMyNodeBinding? = null
    /**
     * requireNotNull throws IllegalArgumentException if this is read after onDestroyView.
     */
    private val binding: FragmentMyNodeBinding
        get() = requireNotNull(bindingReference)

    /**
     * The view model is scoped to the host activity, so its state outlives this fragment's view
     * being recreated.
     */
    private val viewModel: AlvoRaViewModel by activityViewModels()
    /**
     * The adapter is a fragment field, so it is reused across view recreations; onDestroyView
     * detaches it from the old RecyclerView.
     */
    private val capabilityAdapter = CapabilityAdapter()
    /**
     * Only requestPermissionsThenStartMesh sets this. The permission callback reads it and clears
     * it, so a later plain permission request never starts the mesh.
     */
    private var startMeshAfterPermissionResult = false

    /**
     * Stays null until the first summary arrives. In that state the mesh toggle takes the start
     * path and the location button stays disabled.
     */
    private var latestSummary: NodeSummaryUi? = null
    private var latestLocationTelemetry: LocationTelemetryUi? = null

    /**
     * The launcher is registered when the fragment is constructed, because
     * registerForActivityResult must be called before the fragment reaches STARTED. The result map
     * is ignored; missing permissions are recomputed with checkSelfPermission instead.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result can arrive after the view is gone, and reading binding then would throw.
            if (bindingReference == null) {
                return@registerForActivityResult
            }
            viewModel.refreshDeviceState()
            renderPermissionState()
            val missing = missingPermissions()
            // The mesh start attempt runs whether or not every permission was granted.
            // startMeshWhenPrerequisitesReady checks only the mesh permission, so the mesh can
            // start while the denied snackbar is still shown.
            if (startMeshAfterPermissionResult) {
                startMeshAfterPermissionResult = false
                startMeshWhenPrerequisitesReady()
            }
            if (missing.isEmpty()) {
                Snackbar.make(binding.root, R.string.device_permissions_granted_snackbar, Snackbar.LENGTH_LONG)
                    .show()
            } else {
                Snackbar.make(binding.root, R.string.device_permissions_denied_snackbar, Snackbar.LENGTH_LONG)
                    .setAction(R.string.permission_open_settings) { openApplicationSettings() }
                    .show()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        bindingReference = FragmentMyNodeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        binding.capabilityList.layoutManager = LinearLayoutManager(requireContext())
        binding.capabilityList.adapter = capabilityAdapter
        // The capability list can change size with each submitted list, so fixed size is disabled.
        binding.capabilityList.setHasFixedSize(false)

        binding.refreshNodeButton.setOnClickListener {
            // rotationBy adds to the current rotation, so each tap turns the icon a further 180
            // degrees.
            it.animate().rotationBy(180f).setDuration(280).start()
            viewModel.refreshDeviceState()
        }
        binding.permissionActionButton.setOnClickListener { requestMissingPermissions() }
        binding.meshToggleButton.setOnClickListener {
            // A null summary does not compare equal to true, so before the first summary a tap
            // tries to start the mesh.
            if (latestSummary?.meshEnabled == true) {
                viewModel.stopMesh()
            } else {
                requestPermissionsThenStartMesh()
            }
        }
        binding.nodeEditNameButton.setOnClickListener { showNodeNameDialog() }
        binding.copyConnectionDiagnosticButton.setOnClickListener { copyDiagnostics() }
        binding.locationTelemetryButton.setOnClickListener {
            // The coroutine is tied to the view lifecycle, so it is cancelled if the view is
            // destroyed while reportLatestLocation suspends. Only the success branch shows
            // feedback.
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.reportLatestLocation().onSuccess {
                    // The result may come back after the view is destroyed, so binding is checked
                    // again here.
                    if (bindingReference != null) {
                        Snackbar.make(
                            binding.root,
                            R.string.telemetry_location_queued,
                            Snackbar.LENGTH_LONG,
                        ).show()
                        viewModel.refreshDeviceState()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels all five collectors when the view drops below STARTED and
            // relaunches them on return, so every flow is collected and rendered again after the
            // screen comes back.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.nodeSummary.collect { renderSummary(it) } }
                launch { viewModel.capabilities.collect { capabilityAdapter.submitList(it) } }
                launch { viewModel.gateway.collect { renderGateway(it) } }
                launch { viewModel.batteryEnergy.collect { renderBatteryEnergy(it) } }
                launch { viewModel.locationTelemetry.collect { renderLocationTelemetry(it) } }
            }
        }

        // The permission row is drawn at once from the system checks, without waiting for any flow
        // to emit.
        renderPermissionState()
        viewModel.refreshDeviceState()
    }

    override fun onResume() {
        super.onResume()
        // Permissions or location mode may have changed in system settings while the fragment was
        // paused, so both are re-read here.
        if (bindingReference != null) {
            renderPermissionState()
            viewModel.refreshDeviceState()
        }
    }

    private fun renderSummary(summary: NodeSummaryUi) {
        // Cached for the mesh toggle, diagnostics copy, name dialog and location button checks.
        latestSummary = summary
        // The avatar shows the first character of the name in upper case, so "node" shows "N". An
        // empty name falls back to "F".
        binding.nodeAvatar.text =
            summary.displayName.firstOrNull()?.toString()?.uppercase() ?: "F"
        binding.nodeName.text = summary.displayName
        binding.nodeDevice.text = summary.deviceLabel
        binding.nodeAppVersion.text = getString(R.string.node_version_value, summary.appVersion)
        binding.meshState.text = summary.meshStatus
        binding.connectionDiagnostic.text = summary.connectionDiagnostic
        // The mesh state chip uses soft and deep success colours when meshReady is true, and
        // warning colours otherwise.
        binding.meshState.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(),
                if (summary.meshReady) R.color.mesh_success_soft else R.color.mesh_warning_soft,
            ),
        )
        binding.meshState.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (summary.meshReady) R.color.mesh_success_deep else R.color.mesh_warning_deep,
            ),
        )
        binding.meshReadyIcon.isVisible = summary.meshReady
        binding.meshToggleButton.setText(
            if (summary.meshEnabled) R.string.node_mesh_stop else R.string.node_mesh_start,
        )
        // The toggle shows a stop icon only while the mesh is enabled; the start state has no
        // icon.
        binding.meshToggleButton.icon =
            if (summary.meshEnabled) {
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_stop)
            } else {
                null
            }
        binding.batteryValue.text = getString(R.string.node_battery_value, summary.batteryPercent)
        binding.queueValue.text = getString(R.string.integer_value, summary.queuedBundleCount)
        binding.nearbyValue.text = getString(R.string.integer_value, summary.nearbyNodeCount)
        binding.routesValue.text = getString(R.string.integer_value, summary.knownRouteCount)
        // meshReady is one of the inputs to the location button, so it is recomputed whenever a
        // new summary arrives.
        renderLocationActionState()
    }

    private fun copyDiagnostics() {
        // Before any summary arrives, a waiting message is copied in place of the connection
        // diagnostic.
        val connectionDiagnostic =
            latestSummary?.connectionDiagnostic
                ?: getString(R.string.node_connection_diagnostic_waiting)
        val runtimeEvents = AlvoRaDiagnosticLog.snapshot()
        val runtimeLog =
            if (runtimeEvents.isEmpty()) {
                getString(R.string.node_connection_diagnostic_empty_log)
            } else {
                // Each event becomes one tab-separated line of sequence, timestamp, level,
                // category and detail, and lines are joined with newlines. For example, sequence 3
                // at 1000 ms becomes "3<TAB>1000<TAB>level<TAB>category<TAB>detail".
                runtimeEvents.joinToString(separator = "\n") { event ->
                    "${event.sequence}\t${event.timestampMillis}\t${event.level}\t${event.category}\t${event.detail}"
                }
            }
        val payload =
            getString(
                R.string.node_connection_diagnostic_copy_payload,
                connectionDiagnostic,
                runtimeLog,
            )
        val clipboard = requireContext().getSystemService<ClipboardManager>()
        // getSystemService returns null when the service is unavailable; the user then sees a
        // failure snackbar and nothing is copied.
        if (clipboard == null) {
            Snackbar.make(
                binding.root,
                R.string.node_connection_diagnostic_copy_failed,
                Snackbar.LENGTH_LONG,
            ).show()
            return
        }
        clipboard.setPrimaryClip(
            ClipData.newPlainText(
                getString(R.string.node_connection_diagnostic_clip_label),
                payload,
            ),
        )
        Snackbar.make(
            binding.root,
            R.string.node_connection_diagnostic_copied,
            Snackbar.LENGTH_SHORT,
        ).show()
    }

    private fun renderGateway(gateway: GatewayUi) {
        // A lease counts as active only when an id is present and its expiry is strictly later
        // than now. A null expiry becomes 0 and so is never active. For example, an expiry of 5000
        // with now at 4000 is active, but with now at 5000 it is not.
        val hasActiveLease =
            gateway.gatewayLeaseId != null &&
                (gateway.gatewayLeaseExpiresAtMillis ?: 0L) > System.currentTimeMillis()
        val status =
            when {
                gateway.operational && hasActiveLease ->
                    R.string.gateway_status_active
                !gateway.meshEnabled -> R.string.gateway_status_wait_mesh
                !gateway.validatedInternet -> R.string.gateway_status_wait_internet
                else -> R.string.gateway_status_starting
            }
        binding.gatewayState.setText(status)
        binding.gatewayState.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(),
                when {
                    gateway.operational && hasActiveLease -> R.color.mesh_success_soft
                    else -> R.color.mesh_surface_variant
                },
            ),
        )
        binding.gatewayState.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                when {
                    gateway.operational && hasActiveLease -> R.color.mesh_success_deep
                    else -> R.color.mesh_text_secondary
                },
            ),
        )
        binding.gatewayMeshState.setText(
            if (gateway.meshEnabled) R.string.gateway_mesh_on else R.string.gateway_mesh_off,
        )
        binding.gatewayInternetState.setText(
            if (gateway.validatedInternet) {
                R.string.gateway_internet_validated
            } else {
                R.string.gateway_internet_unavailable
            },
        )
        binding.gatewayServerState.setText(
            when {
                hasActiveLease -> R.string.gateway_server_leased
                gateway.serverReachable -> R.string.gateway_server_reachable
                else -> R.string.gateway_server_unreachable
            },
        )
        binding.gatewayMeshState.setTextColor(statusTextColor(gateway.meshEnabled))
        binding.gatewayInternetState.setTextColor(statusTextColor(gateway.validatedInternet))
        binding.gatewayServerState.setTextColor(statusTextColor(hasActiveLease))
    }

    private fun statusTextColor(ready: Boolean): Int =
        ContextCompat.getColor(
            requireContext(),
            if (ready) R.color.mesh_success_deep else R.color.mesh_text_secondary,
        )

    private fun renderBatteryEnergy(energy: BatteryEnergyUi) {
        // Three decimals in the default locale, so 12.3456 shows as "12.346" in English but
        // "12,346" in German. A null amount shows the unavailable text.
        binding.batteryEnergyValue.text =
            energy.dischargedMilliampHours?.let { amount ->
                getString(
                    R.string.battery_energy_value,
                    String.format(Locale.getDefault(), "%.3f", amount),
                )
            } ?: getString(R.string.battery_energy_value_unavailable)
        binding.batteryEnergyPercentValue.text =
            energy.dischargedBatteryPercent?.let { percent ->
                getString(
                    R.string.battery_energy_percent_value,
                    String.format(Locale.getDefault(), "%.1f", percent),
                )
            } ?: getString(R.string.battery_energy_percent_value_unavailable)

        // This check runs before the state switch. When no session is active, neither figure is
        // known, and the state is neither IDLE nor UNSUPPORTED, the completed-unavailable text
        // wins. For example, MEASURING with sessionActive false and both figures null shows that
        // text, not the measuring one.
        val statusRes =
            if (!energy.sessionActive &&
                energy.dischargedMilliampHours == null &&
                energy.dischargedBatteryPercent == null &&
                energy.state != BatteryEnergyUiState.IDLE &&
                energy.state != BatteryEnergyUiState.UNSUPPORTED
            ) {
                R.string.battery_energy_status_completed_unavailable
            } else when (energy.state) {
                BatteryEnergyUiState.IDLE -> R.string.battery_energy_status_idle
                BatteryEnergyUiState.MEASURING -> R.string.battery_energy_status_measuring
                BatteryEnergyUiState.PAUSED_CHARGING -> R.string.battery_energy_status_charging
                BatteryEnergyUiState.REBASING -> R.string.battery_energy_status_rebasing
                BatteryEnergyUiState.TEMPORARILY_UNAVAILABLE -> R.string.battery_energy_status_unavailable
                // Unsupported here still allows a percentage figure. With a percentage, the text
                // depends on whether the session is still running; without one, the plain
                // unsupported text is used.
                BatteryEnergyUiState.UNSUPPORTED -> {
                    if (energy.dischargedBatteryPercent != null) {
                        if (energy.sessionActive) {
                            R.string.battery_energy_status_milliamp_unsupported_percent_available
                        } else {
                            R.string.battery_energy_status_completed_percent_only
                        }
                    } else {
                        R.string.battery_energy_status_unsupported
                    }
                }
                BatteryEnergyUiState.COMPLETED -> R.string.battery_energy_status_completed
            }
        binding.batteryEnergyStatus.setText(statusRes)

        // Charging and rebasing pauses are drawn in the warning colour, unavailable states in the
        // secondary colour, and every other state in the secondary-deep colour.
        val stateColor =
            when (energy.state) {
                BatteryEnergyUiState.PAUSED_CHARGING,
                BatteryEnergyUiState.REBASING,
                -> R.color.mesh_warning_deep
                BatteryEnergyUiState.TEMPORARILY_UNAVAILABLE,
                BatteryEnergyUiState.UNSUPPORTED,
                -> R.color.mesh_text_secondary
                else -> R.color.mesh_secondary_deep
            }
        binding.batteryEnergyValue.setTextColor(ContextCompat.getColor(requireContext(), stateColor))
        // The percent colour depends only on whether a percentage exists, not on the state.
        binding.batteryEnergyPercentValue.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (energy.dischargedBatteryPercent == null) {
                    R.color.mesh_text_secondary
                } else {
                    R.color.mesh_secondary_deep
                },
            ),
        )
    }

    private fun renderLocationTelemetry(location: LocationTelemetryUi) {
        latestLocationTelemetry = location
        binding.locationTelemetryStatus.text = location.statusLabel
        binding.locationTelemetryFix.text = location.fixLabel
        renderLocationActionState()
    }

    private fun renderLocationActionState() {
        // This is reached from both render paths; the guard keeps a call without a view from
        // throwing.
        if (bindingReference == null) {
            return
        }
        val location = latestLocationTelemetry
        // All four conditions must hold. The comparison with true on the nullable permission flag
        // also smart-casts location, which lets the next two checks read it directly.
        binding.locationTelemetryButton.isEnabled =
            latestSummary?.meshReady == true &&
                location?.permissionGranted == true &&
                location.locationEnabled &&
                location.sampleAvailable
    }

    private fun showNodeNameDialog() {
        val dialogBinding = DialogNodeNameBinding.inflate(layoutInflater)
        // The name field starts from the cached summary name, or empty if no summary has arrived
        // yet.
        val currentName = latestSummary?.displayName.orEmpty()
        dialogBinding.nodeNameInput.setText(currentName)
        // The cursor is placed at the end of the prefilled name.
        dialogBinding.nodeNameInput.setSelection(dialogBinding.nodeNameInput.length())

        val dialog =
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.node_name_dialog_title)
                .setView(dialogBinding.root)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.node_name_save, null)
                .create()

        // The positive button is rebound so a blank name keeps the dialog open.
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is shown, which is why the
            // listener is attached inside the show callback. Names made only of whitespace are
            // rejected, but an accepted name is passed on untrimmed.
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    val label = dialogBinding.nodeNameInput.text?.toString().orEmpty()
                    if (label.isBlank()) {
                        dialogBinding.nodeNameLayout.error =
                            getString(R.string.node_name_required)
                        return@setOnClickListener
                    }
                    dialogBinding.nodeNameLayout.error = null
                    viewModel.updateNodeName(label)
                    dialog.dismiss()
                }
        }
        dialog.show()
    }

    private fun requestMissingPermissions() {
        // Once every permission is granted, the same button checks location mode and otherwise
        // rechecks device state; if any permission is missing, it requests them.
        val missing = missingPermissions()
        if (missing.isEmpty()) {
            // Location services can be required even with every permission granted; in that case
            // the user is sent to the system location settings.
            if (locationModeRequiredAndDisabled()) {
                Snackbar.make(binding.root, R.string.device_location_mode_required, Snackbar.LENGTH_LONG)
                    .setAction(R.string.device_location_mode_open) {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    .show()
                return
            }
            viewModel.refreshDeviceState()
            Snackbar.make(binding.root, R.string.device_permissions_granted_snackbar, Snackbar.LENGTH_SHORT)
                .show()
        } else {
            // The callback refreshes state and shows the granted or denied snackbar.
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun requestPermissionsThenStartMesh() {
        // Only the mesh permission decides the direct path, so the mesh starts here even if other
        // permissions are still missing.
        if (missingMeshPermissions().isEmpty()) {
            startMeshWhenPrerequisitesReady()
            return
        }
        startMeshAfterPermissionResult = true
        // The request covers the full permission list, not just the mesh permission; the
        // permission callback then attempts the start.
        permissionLauncher.launch(missingPermissions().toTypedArray())
    }

    private fun startMeshWhenPrerequisitesReady() {
        // The check is repeated because this is also called from the permission callback after a
        // possible denial.
        if (missingMeshPermissions().isNotEmpty()) {
            return
        }
        if (locationModeRequiredAndDisabled()) {
            Snackbar.make(binding.root, R.string.device_location_mode_required, Snackbar.LENGTH_LONG)
                .setAction(R.string.device_location_mode_open) {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .show()
            return
        }
        viewModel.startMesh()
    }

    private fun renderPermissionState() {
        val missing = missingPermissions()
        // Location mode is considered only when no permission is missing, so missing permissions
        // always win the summary text.
        val locationModeRequired = missing.isEmpty() && locationModeRequiredAndDisabled()
        binding.permissionSummary.text =
            when {
                // The text shows how many permissions are missing, for example 2 when only
                // notifications and nearby Wi-Fi are denied.
                missing.isNotEmpty() -> getString(R.string.device_permissions_missing, missing.size)
                locationModeRequired -> getString(R.string.device_location_mode_required)
                else -> getString(R.string.device_permissions_ready)
            }
        binding.permissionActionButton.setText(
            when {
                missing.isNotEmpty() -> R.string.device_permissions_action
                locationModeRequired -> R.string.device_location_mode_open
                else -> R.string.device_permissions_recheck
            },
        )
    }

    private fun locationModeRequiredAndDisabled(): Boolean {
        // Whether location services are needed is decided by the policy from the SDK level alone.
        val requiresLocationServices =
            WifiDirectCapabilityPolicy.requiresLocationServices(Build.VERSION.SDK_INT)
        if (!requiresLocationServices) {
            return false
        }
        val locationManager = requireContext().getSystemService(LocationManager::class.java)
        // A missing LocationManager counts as location disabled.
        return locationManager?.isLocationEnabled != true
    }

    private fun missingPermissions(): List<String> {
        // Both location permissions are always required. API 33 and above also require nearby
        // Wi-Fi devices and notifications.
        val required = mutableListOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            required += Manifest.permission.NEARBY_WIFI_DEVICES
            required += Manifest.permission.POST_NOTIFICATIONS
        }
        return required.filter { permission ->
            ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The list holds the single permission the policy chooses for this SDK level, and is empty
     * once that permission is granted.
     */
    private fun missingMeshPermissions(): List<String> =
        listOf(
            WifiDirectCapabilityPolicy.requiredRuntimePermission(Build.VERSION.SDK_INT)
                .androidPermission,
        ).filter { permission ->
            ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED
        }

    private fun openApplicationSettings() {
        // Opens the system details screen for this app's own package, where denied permissions can
        // be granted by hand.
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().packageName, null),
            ),
        )
    }

    override fun onDestroyView() {
        // Detaching the adapter lets the old RecyclerView drop its link to the reused adapter
        // before the binding is released.
        binding.capabilityList.adapter = null
        bindingReference = null
        super.onDestroyView()
    }
}
