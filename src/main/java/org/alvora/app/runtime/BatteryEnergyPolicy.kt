/*
 * Pure transitions that turn a series of battery samples into total discharge for one session:
 * begin opens it, record folds in each polled sample, and end applies a final sample and drops the
 * baselines. Each call returns a copied BatterySessionEnergyState. Every sample feeds two
 * independent tracks, microamp-hours and battery basis points, and each track keeps its own last
 * value and timestamp as a baseline. Drops between consecutive discharging samples are summed,
 * while rises, charging, missing readings, clocks running backwards and implausibly fast drops
 * reset or clear the baseline.
 */
package org.alvora.app.runtime

internal object BatteryEnergyPolicy {
    private const val MILLIS_PER_HOUR = 60L * 60L * 1_000L
    /**
     * A drain of 30_000_000 µA sustained for one hour; together with the fixed slack below, it
     * caps what one interval may count.
     */
    private const val MAX_REASONABLE_DISCHARGE_MICROAMPS = 30_000_000L
    private const val REBASE_ALLOWANCE_MICROAMP_HOURS = 250_000L
    /**
     * The percent track's hourly cap, where 10_000 basis points is a full battery.
     */
    private const val MAX_REASONABLE_BATTERY_BASIS_POINTS_PER_HOUR = 10_000L
    private const val REBASE_ALLOWANCE_BATTERY_BASIS_POINTS = 500L

    fun begin(
        sample: BatteryChargeSample,
        elapsedRealtimeMillis: Long,
        wallClockMillis: Long,
    ): BatterySessionEnergyState {
        // REBASING is only a placeholder, because every path through applySample overwrites the
        // phase.
        return applySample(
            state = BatterySessionEnergyState(
                sessionActive = true,
                phase = BatteryEnergyPhase.REBASING,
                sessionStartedAtMillis = wallClockMillis,
            ),
            sample = sample,
            elapsedRealtimeMillis = elapsedRealtimeMillis,
        )
    }

    fun record(
        state: BatterySessionEnergyState,
        sample: BatteryChargeSample,
        elapsedRealtimeMillis: Long,
    ): BatterySessionEnergyState {
        // After end, further samples leave the state unchanged.
        if (!state.sessionActive) return state
        return applySample(
            state = state,
            sample = sample,
            elapsedRealtimeMillis = elapsedRealtimeMillis,
        )
    }

    fun end(
        state: BatterySessionEnergyState,
        finalSample: BatteryChargeSample,
        elapsedRealtimeMillis: Long,
    ): BatterySessionEnergyState {
        if (!state.sessionActive) return state
        val updated = applySample(
            state = state,
            sample = finalSample,
            elapsedRealtimeMillis = elapsedRealtimeMillis,
        )
        // Totals and measurement flags survive, while the active flag and both baselines are
        // dropped.
        return updated.copy(
            sessionActive = false,
            phase = when {
                // If the counter is unsupported and never measured, the session stays UNSUPPORTED
                // even when the percent track did measure.
                updated.phase == BatteryEnergyPhase.UNSUPPORTED && !updated.hasMeasurement -> {
                    BatteryEnergyPhase.UNSUPPORTED
                }
                // If neither track measured anything, the last phase is kept (for example
                // PAUSED_CHARGING); otherwise the session is COMPLETED.
                !updated.hasMeasurement && !updated.hasBatteryPercentMeasurement -> updated.phase
                else -> BatteryEnergyPhase.COMPLETED
            },
            lastRemainingChargeMicroampHours = null,
            lastSampleElapsedRealtimeMillis = null,
            lastRemainingBatteryBasisPoints = null,
            lastBatteryPercentSampleElapsedRealtimeMillis = null,
        )
    }

    private fun applySample(
        state: BatterySessionEnergyState,
        sample: BatteryChargeSample,
        elapsedRealtimeMillis: Long,
    ): BatterySessionEnergyState {
        // The percent track is updated first, so it keeps accumulating even when the counter
        // branch below exits early.
        val stateWithBatteryPercent = applyBatteryPercentSample(
            state = state,
            sample = sample,
            elapsedRealtimeMillis = elapsedRealtimeMillis,
        )
        val remaining = sample.remainingChargeMicroampHours
        // Each early return drops the counter baseline, so the next usable reading starts fresh
        // instead of differencing across the gap.
        if (!sample.chargeCounterSupported) {
            return stateWithBatteryPercent.copy(
                phase = BatteryEnergyPhase.UNSUPPORTED,
                lastRemainingChargeMicroampHours = null,
                lastSampleElapsedRealtimeMillis = null,
            )
        }
        if (remaining == null || remaining <= 0L) {
            return stateWithBatteryPercent.copy(
                phase = BatteryEnergyPhase.TEMPORARILY_UNAVAILABLE,
                lastRemainingChargeMicroampHours = null,
                lastSampleElapsedRealtimeMillis = null,
            )
        }
        // This check comes after the null check, so a charging device with no reading reports
        // TEMPORARILY_UNAVAILABLE, and charge gained while plugged in is never counted.
        if (sample.powerState == BatteryPowerState.CHARGING) {
            return stateWithBatteryPercent.copy(
                phase = BatteryEnergyPhase.PAUSED_CHARGING,
                lastRemainingChargeMicroampHours = null,
                lastSampleElapsedRealtimeMillis = null,
            )
        }

        val previous = stateWithBatteryPercent.lastRemainingChargeMicroampHours
        val previousAt = stateWithBatteryPercent.lastSampleElapsedRealtimeMillis
        // With no baseline, or with time gone backwards, the reading only becomes the baseline;
        // hasMeasurement turns true before any discharge is added.
        if (previous == null || previousAt == null || elapsedRealtimeMillis < previousAt) {
            return stateWithBatteryPercent.copy(
                phase = BatteryEnergyPhase.MEASURING,
                hasMeasurement = true,
                lastRemainingChargeMicroampHours = remaining,
                lastSampleElapsedRealtimeMillis = elapsedRealtimeMillis,
            )
        }

        // A rise or an implausibly large drop starts a new baseline instead of being counted.
        val discharge = previous - remaining
        // With 30-second polls the cap is 250_000 + 30_000_000 × 30_000 / 3_600_000 = 500_000 µAh,
        // so a 40_000 drop is counted and a 600_000 drop rebases.
        if (discharge < 0L ||
            discharge > maximumReasonableDischarge(elapsedRealtimeMillis - previousAt)
        ) {
            return stateWithBatteryPercent.copy(
                phase = BatteryEnergyPhase.REBASING,
                hasMeasurement = true,
                lastRemainingChargeMicroampHours = remaining,
                lastSampleElapsedRealtimeMillis = elapsedRealtimeMillis,
            )
        }

        return stateWithBatteryPercent.copy(
            phase = BatteryEnergyPhase.MEASURING,
            dischargedMicroampHours = saturatingAdd(
                stateWithBatteryPercent.dischargedMicroampHours,
                discharge,
            ),
            hasMeasurement = true,
            lastRemainingChargeMicroampHours = remaining,
            lastSampleElapsedRealtimeMillis = elapsedRealtimeMillis,
        )
    }

    private fun applyBatteryPercentSample(
        state: BatterySessionEnergyState,
        sample: BatteryChargeSample,
        elapsedRealtimeMillis: Long,
    ): BatterySessionEnergyState {
        // Charging clears the percent baseline too, so the first reading after unplugging starts
        // over.
        if (sample.powerState == BatteryPowerState.CHARGING) {
            return state.copy(
                lastRemainingBatteryBasisPoints = null,
                lastBatteryPercentSampleElapsedRealtimeMillis = null,
            )
        }
        val remaining = sample.remainingBatteryBasisPoints
        if (remaining == null || remaining !in 0..10_000) {
            return state.copy(
                lastRemainingBatteryBasisPoints = null,
                lastBatteryPercentSampleElapsedRealtimeMillis = null,
            )
        }

        val previous = state.lastRemainingBatteryBasisPoints
        val previousAt = state.lastBatteryPercentSampleElapsedRealtimeMillis
        // Unlike the counter track, this track never sets phase.
        if (previous == null || previousAt == null || elapsedRealtimeMillis < previousAt) {
            return state.copy(
                hasBatteryPercentMeasurement = true,
                lastRemainingBatteryBasisPoints = remaining,
                lastBatteryPercentSampleElapsedRealtimeMillis = elapsedRealtimeMillis,
            )
        }

        // Readings of 8_000 and then 7_950 basis points, 30 seconds apart, give a drop of 50, and
        // the cap is 500 + 10_000 × 30_000 / 3_600_000 = 583, so the drop is counted.
        val discharge = previous.toLong() - remaining.toLong()
        if (discharge < 0L ||
            discharge > maximumReasonableBatteryPercentDrop(elapsedRealtimeMillis - previousAt)
        ) {
            return state.copy(
                hasBatteryPercentMeasurement = true,
                lastRemainingBatteryBasisPoints = remaining,
                lastBatteryPercentSampleElapsedRealtimeMillis = elapsedRealtimeMillis,
            )
        }

        return state.copy(
            dischargedBatteryBasisPoints = saturatingAdd(
                state.dischargedBatteryBasisPoints,
                discharge,
            ),
            hasBatteryPercentMeasurement = true,
            lastRemainingBatteryBasisPoints = remaining,
            lastBatteryPercentSampleElapsedRealtimeMillis = elapsedRealtimeMillis,
        )
    }

    private fun maximumReasonableDischarge(elapsedMillis: Long): Long {
        // A zero interval still allows the fixed slack.
        if (elapsedMillis <= 0L) return REBASE_ALLOWANCE_MICROAMP_HOURS
        // Guards the multiplication below against overflow.
        val elapsedAllowance =
            if (elapsedMillis > Long.MAX_VALUE / MAX_REASONABLE_DISCHARGE_MICROAMPS) {
                Long.MAX_VALUE
            } else {
                // Multiplying before dividing keeps precision for short intervals, and integer
                // division rounds down.
                MAX_REASONABLE_DISCHARGE_MICROAMPS * elapsedMillis / MILLIS_PER_HOUR
            }
        return saturatingAdd(REBASE_ALLOWANCE_MICROAMP_HOURS, elapsedAllowance)
    }

    private fun maximumReasonableBatteryPercentDrop(elapsedMillis: Long): Long {
        if (elapsedMillis <= 0L) return REBASE_ALLOWANCE_BATTERY_BASIS_POINTS
        // Guards the multiplication below against overflow.
        val elapsedAllowance =
            if (elapsedMillis > Long.MAX_VALUE / MAX_REASONABLE_BATTERY_BASIS_POINTS_PER_HOUR) {
                Long.MAX_VALUE
            } else {
                MAX_REASONABLE_BATTERY_BASIS_POINTS_PER_HOUR * elapsedMillis / MILLIS_PER_HOUR
            }
        return saturatingAdd(REBASE_ALLOWANCE_BATTERY_BASIS_POINTS, elapsedAllowance)
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping; no caller here passes a negative right
     * operand.
     */
    private fun saturatingAdd(left: Long, right: Long): Long =
        if (right > Long.MAX_VALUE - left) Long.MAX_VALUE else left + right
}
