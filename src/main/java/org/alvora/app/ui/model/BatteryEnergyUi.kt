/*
 * Battery drain snapshot for the UI; both discharge figures are nullable.
 */
package org.alvora.app.ui.model

data class BatteryEnergyUi(
    val dischargedMilliampHours: Double?,
    val dischargedBatteryPercent: Double?,
    val sessionActive: Boolean,
    val state: BatteryEnergyUiState,
)
