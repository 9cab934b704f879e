/*
 * One battery reading fed to BatteryEnergyPolicy, which treats a null or non-positive charge and
 * basis points outside 0..10_000 as missing.
 */
package org.alvora.app.runtime

data class BatteryChargeSample(
    val remainingChargeMicroampHours: Long?,
    val powerState: BatteryPowerState,
    val chargeCounterSupported: Boolean,
    val remainingBatteryBasisPoints: Int? = null,
) {
    companion object {
        fun unsupported(): BatteryChargeSample = BatteryChargeSample(
            remainingChargeMicroampHours = null,
            powerState = BatteryPowerState.UNKNOWN,
            chargeCounterSupported = false,
        )

        /**
         * Keeps the counter marked supported, so the policy reports TEMPORARILY_UNAVAILABLE rather
         * than UNSUPPORTED.
         */
        fun unavailable(): BatteryChargeSample = BatteryChargeSample(
            remainingChargeMicroampHours = null,
            powerState = BatteryPowerState.UNKNOWN,
            chargeCounterSupported = true,
        )
    }
}
