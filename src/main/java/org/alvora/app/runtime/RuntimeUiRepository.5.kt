package org.alvora.app.runtime

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.alvora.app.ui.data.UiRepository

public class RuntimeUiRepository : UiRepository, AutoCloseable {
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Refreshes device state (without messages) at a fixed interval while the scope is active.
    private fun observePeriodicDeviceState() {
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first refresh runs one interval after launch.
                delay(DEVICE_REFRESH_MILLIS)
                refreshAll(includeMessages = false)
            }
        }
    }
}
