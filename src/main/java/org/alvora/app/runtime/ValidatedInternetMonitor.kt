/*
 * Tracks whether the default network has validated internet access and exposes the result as a
 * StateFlow. The value is seeded by a direct read at construction, then kept current by a
 * default-network callback registered in init. close unregisters that callback once. After close,
 * callbacks stop writing, so the flow keeps its last value.
 */
package org.alvora.app.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ValidatedInternetMonitor(context: Context) : Closeable {

    private val connectivity = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)
    private val closed = AtomicBoolean(false)
    /**
     * The read runs during construction and relies on connectivity already being set, which holds
     * only because connectivity is declared above this line.
     */
    private val mutableValidated = MutableStateFlow(readCurrent())
    val validated: StateFlow<Boolean> = mutableValidated.asStateFlow()
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()
        override fun onLost(network: Network) = refresh()
        override fun onUnavailable() = refresh()
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // Capability changes use the capabilities delivered with the callback instead of
            // querying the active network again.
            if (closed.get()) return
            mutableValidated.value = AutomaticGatewayPolicy.hasValidatedInternet(
                hasInternet = networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET,
                ),
                isValidated = networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                ),
            )
        }
    }

    init {
        // runCatching absorbs exceptions thrown by registration. A null manager skips registration
        // without error and leaves the seeded value of false.
        runCatching {
            connectivity?.registerDefaultNetworkCallback(callback)
        }.onFailure {
            // Registration failed; fall back to a one-off read of the current state.
            mutableValidated.value = readCurrent()
        }
    }

    private fun refresh() {
        if (!closed.get()) mutableValidated.value = readCurrent()
    }

    private fun readCurrent(): Boolean {
        val manager = connectivity ?: return false
        val active = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(active) ?: return false
        return AutomaticGatewayPolicy.hasValidatedInternet(
            hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
    }

    override fun close() {
        // compareAndSet turns repeated close calls into no-ops, so unregistering is attempted at
        // most once.
        if (!closed.compareAndSet(false, true)) return
        runCatching { connectivity?.unregisterNetworkCallback(callback) }
    }
}
