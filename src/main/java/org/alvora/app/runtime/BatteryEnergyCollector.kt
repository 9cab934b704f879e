package org.alvora.app.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class BatteryEnergyCollector(
    private val repository: RuntimeUiRepository,
) : FlowCollector<BatterySessionEnergyState> {
    /**
     * Every value replaces the battery energy state through toUi.
     */
    override suspend fun emit(value: BatterySessionEnergyState) {
        repository.mutableBatteryEnergy.value = with(repository) { value.toUi() }
    }
}
