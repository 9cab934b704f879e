/*
 * Supplies one battery reading per call, polled by the session meter.
 */
package org.alvora.app.runtime

fun interface BatteryChargeSource {
    fun read(): BatteryChargeSample
}
