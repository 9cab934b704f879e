/*
 * Sends one telemetry form through the fragment's view model and, on success, dismisses the dialog
 * and shows a queued snackbar.
 */
package org.alvora.app.ui.chat

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar

import org.alvora.app.R

suspend fun ChatsFragment.submitTelemetry(
    form: ChatsFragment.TelemetryForm,
    primary: String,
    quantity: Double?,
    note: String,
    unit: String,
    dialog: AlertDialog,
) {
    val result = when (form) {
        ChatsFragment.TelemetryForm.SOS -> viewModel.sendSos(primary)
        // A water-level report needs a quantity, so a null quantity throws
        // IllegalArgumentException here.
        ChatsFragment.TelemetryForm.WATER_LEVEL -> viewModel.sendWaterLevel(requireNotNull(quantity), note)
        ChatsFragment.TelemetryForm.RESOURCE -> viewModel.sendResource(primary, quantity, unit, note)
    }
    // A failed send leaves the dialog open, and the snackbar appears only while bindingReference
    // is non-null.
    if (result.isSuccess && bindingReference != null) {
        dialog.dismiss()
        Snackbar.make(binding.root, R.string.telemetry_queued, Snackbar.LENGTH_SHORT).show()
    }
}
