package org.alvora.app.ui.chat

import com.google.android.material.snackbar.Snackbar
import org.alvora.app.R

internal class TelemetryLocationReport(private val fragment: ChatsFragment) {
    /**
     * Shows a snackbar only on success; a failed report produces no message here.
     */
    suspend fun report() {
        fragment.viewModel.reportLatestLocation().onSuccess {
            // The view may already be gone when the report completes
            if (fragment.bindingReference != null) {
                Snackbar.make(fragment.binding.root, R.string.telemetry_location_queued, Snackbar.LENGTH_SHORT).show()
            }
        }
    }
}
