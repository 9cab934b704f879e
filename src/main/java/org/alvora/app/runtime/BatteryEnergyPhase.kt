/*
 * Charge-counter measurement status, set by BatteryEnergyPolicy after each sample.
 */
package org.alvora.app.runtime

enum class BatteryEnergyPhase {
    IDLE,
    MEASURING,
    PAUSED_CHARGING,
    REBASING,
    TEMPORARILY_UNAVAILABLE,
    UNSUPPORTED,
    COMPLETED,
}
