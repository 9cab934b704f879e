/*
 * Immutable snapshot of one battery-drain session, holding running discharge totals in
 * microamp-hours and in battery basis points with their flags. Internal fields keep the most
 * recent remaining-charge and battery-level readings and their elapsed-realtime timestamps.
 */
package org.alvora.app.runtime

data class BatterySessionEnergyState(
    val sessionActive: Boolean = false,
    val phase: BatteryEnergyPhase = BatteryEnergyPhase.IDLE,
    val dischargedMicroampHours: Long = 0L,
    val hasMeasurement: Boolean = false,
    val dischargedBatteryBasisPoints: Long = 0L,
    val hasBatteryPercentMeasurement: Boolean = false,
    val sessionStartedAtMillis: Long? = null,
    internal val lastRemainingChargeMicroampHours: Long? = null,
    internal val lastSampleElapsedRealtimeMillis: Long? = null,
    internal val lastRemainingBatteryBasisPoints: Int? = null,
    internal val lastBatteryPercentSampleElapsedRealtimeMillis: Long? = null
) {
    /**
     * Divides by 1,000, so 2,500 µAh reads as 2.5 mAh.
     */
    val dischargedMilliampHours: Double
        get() = dischargedMicroampHours.toDouble() / MICROAMP_HOURS_PER_MILLIAMP_HOUR

    /**
     * A basis point is a hundredth of a percent, so 150 reads as 1.5 percent.
     */
    val dischargedBatteryPercent: Double
        get() = dischargedBatteryBasisPoints.toDouble() / BASIS_POINTS_PER_PERCENT

    private companion object {
        const val MICROAMP_HOURS_PER_MILLIAMP_HOUR = 1_000.0
        const val BASIS_POINTS_PER_PERCENT = 100.0
    }
}
