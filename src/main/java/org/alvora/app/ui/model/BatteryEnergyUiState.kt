/*
 * Enumerates the phases a battery energy measurement reports to the UI.
 */
package org.alvora.app.ui.model

enum class BatteryEnergyUiState {
    IDLE,
    MEASURING,
    PAUSED_CHARGING,
    REBASING,
    TEMPORARILY_UNAVAILABLE,
    UNSUPPORTED,
    COMPLETED,
}
