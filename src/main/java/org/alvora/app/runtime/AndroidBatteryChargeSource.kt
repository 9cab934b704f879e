package org.alvora.app.runtime

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

internal class AndroidBatteryChargeSource(context: Context) : BatteryChargeSource {
    private val appContext = requireNotNull(context.applicationContext)
    private val batteryManager = appContext.getSystemService(BatteryManager::class.java)

    override fun read(): BatteryChargeSample {
        // A missing manager, an exception, or the platform's Int.MIN_VALUE sentinel all mean the
        // charge counter is unsupported.
        val charge = runCatching { batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) }
            .getOrNull() ?: Int.MIN_VALUE
        val chargeCounterSupported = charge != Int.MIN_VALUE
        val batteryIntent = runCatching {
            // A null receiver only returns the sticky battery intent, so nothing stays registered.
            appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            ?: BatteryManager.BATTERY_STATUS_UNKNOWN
        // A full battery on power counts as charging.
        val statusCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        val isCharging =
            statusCharging ||
                runCatching { batteryManager?.isCharging == true }.getOrDefault(false)
        val isDischarging =
            status == BatteryManager.BATTERY_STATUS_DISCHARGING ||
                status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Rounds to the nearest basis point, e.g. level 57/100 gives 5700 and 2/3 gives 20001/3 =
        // 6667. A level outside 0..scale, or a non-positive scale, gives null.
        val remainingBasisPoints = level.takeIf { it >= 0 && scale > 0 && it <= scale }?.let {
            ((it * BATTERY_BASIS_POINTS + scale / 2L) / scale).toInt()
        }
        return BatteryChargeSample(
            remainingChargeMicroampHours = charge.takeIf { chargeCounterSupported }?.toLong(),
            powerState = when {
                // Charging wins if the status and BatteryManager.isCharging disagree.
                isCharging -> BatteryPowerState.CHARGING
                isDischarging -> BatteryPowerState.DISCHARGING
                else -> BatteryPowerState.UNKNOWN
            },
            chargeCounterSupported = chargeCounterSupported,
            remainingBatteryBasisPoints = remainingBasisPoints,
        )
    }

    private companion object {
        const val BATTERY_BASIS_POINTS = 10_000L
    }
}
