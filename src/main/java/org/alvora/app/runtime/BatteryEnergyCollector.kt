package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

private class BatteryEnergyCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<BatterySessionEnergyState?> {
    /**
     * Every value, null included, replaces the battery energy state through toUi.
     */
    override suspend fun emit(value: BatterySessionEnergyState?) {
        repository.mutableBatteryEnergy.value = repository.toUi(value)
    }
}
