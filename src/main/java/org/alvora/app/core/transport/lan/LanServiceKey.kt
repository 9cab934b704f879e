/*
 * Identifies a discovered LAN service by its normalized instance name, service type and optional
 * network handle. The factories canonicalize the inputs so that spellings differing in case or
 * suffix compare equal, and stableValue flattens the key into one string.
 */
package org.alvora.app.core.transport.lan

import android.net.Network

@ConsistentCopyVisibility
data class LanServiceKey internal constructor(
    val canonicalInstanceName: String,
    val canonicalServiceType: String,
    val networkHandle: Long?,
) {
    // Length-prefixed fields so that different keys never produce the same value.
    val stableValue: String = buildString {
        // A null handle writes "legacy", which keeps keys without a network apart from keys tied
        // to a network.
        append(networkHandle ?: "legacy")
        append(':')
        append(canonicalServiceType.length)
        append(':')
        append(canonicalServiceType)
        append(canonicalInstanceName.length)
        append(':')
        append(canonicalInstanceName)
    }

    companion object {
        @JvmStatic
        fun from(instanceName: String, serviceType: String, network: Network?): LanServiceKey {
            return fromNetworkHandle(instanceName, serviceType, network?.networkHandle)
        }

        @JvmStatic
        fun fromNetworkHandle(instanceName: String, serviceType: String, networkHandle: Long?): LanServiceKey {
            return LanServiceKey(
                canonicalInstanceName = instanceName.trim().lowercase(),
                canonicalServiceType = canonicalServiceType(serviceType),
                networkHandle = networkHandle,
            )
        }

        internal fun canonicalServiceType(value: String): String {
            // Example: " _Foo._TCP.local. " becomes "_foo._tcp." by trimming, dropping trailing
            // dots, lowercasing, removing ".local" and appending one dot.
            return value.trim()
                .trimEnd('.')
                .lowercase()
                .removeSuffix(".local") + "."
        }
    }
}
