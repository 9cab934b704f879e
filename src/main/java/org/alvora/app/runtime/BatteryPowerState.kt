/*
 * Charging status of a reading; only CHARGING changes how samples are counted.
 */
package org.alvora.app.runtime

enum class BatteryPowerState {
    DISCHARGING,
    CHARGING,
    UNKNOWN,
}
