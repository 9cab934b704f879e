/*
 * Immutable reading of device state: UI capability list, battery, nullable charging flag, label,
 * free storage, network checks and the gateway RuntimeCapability.
 */
package org.alvora.app.runtime

import org.alvora.app.core.gateway.RuntimeCapability
import org.alvora.app.ui.model.CapabilityUi

data class DeviceCapabilitySnapshot(
    val capabilities: List<CapabilityUi>,
    val batteryPercent: Int,
    val charging: Boolean?,
    val deviceLabel: String,
    val freeStorageBytes: Long,
    val validatedInternet: Boolean,
    val directWifiOperational: Boolean,
    val runtimeCapability: RuntimeCapability,
)
