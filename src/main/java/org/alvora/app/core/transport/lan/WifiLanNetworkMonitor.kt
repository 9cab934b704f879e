/*
 * Tracks Wi-Fi networks through ConnectivityManager callbacks delivered on the main looper, and
 * hands the listener the full current list whenever it changes. start registers for Wi-Fi
 * transport and also picks up networks that already exist. Each callback goes through refresh,
 * which rebuilds a snapshot and publishes only when it differs, while onLost removes the entry.
 * close unregisters once and clears the map, and the closed flag turns later callbacks and
 * publishes into no-ops. networks is an unlocked map, touched from start and from callbacks on
 * mainHandler.
 */
package org.alvora.app.core.transport.lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/** 個別 Wi-Fi network と所属帯域を列挙する。 */
internal class WifiLanNetworkMonitor(
    context: Context,
    private val listener: (List<WifiLanNetwork>) -> Unit,
) : AutoCloseable {
    private val appContext = context.applicationContext
    /**
     * Construction fails here if the ConnectivityManager service is unavailable.
     */
    private val connectivity = checkNotNull(appContext.getSystemService(ConnectivityManager::class.java))
    private val mainHandler = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean()
    /**
     * Insertion order keeps the published list in the order networks were first seen.
     */
    private val networks = LinkedHashMap<Network, WifiLanNetwork>()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refresh(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // Only the link properties are fetched through the default argument; the capabilities
            // come from the callback.
            refresh(network, capabilities = networkCapabilities)
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties,
        ) {
            refresh(network, linkProperties = linkProperties)
        }

        override fun onLost(network: Network) {
            if (closed.get()) return
            // Publishes only if the lost network was actually tracked.
            if (networks.remove(network) != null) publish()
        }
    }

    /** Main loop で callback を登録し、登録前からある network も取り込む。 */
    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Wi-Fi LAN monitor must start on the main thread"
        }
        if (closed.get()) return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        connectivity.registerNetworkCallback(request, callback, mainHandler)
        // allNetworks covers every transport, and refresh drops the non-Wi-Fi ones. Overlap with
        // onAvailable causes no extra publish, because equal snapshots are skipped.
        connectivity.allNetworks.forEach { network -> refresh(network) }
        // Publishes once even when nothing was found, so the listener always receives an initial
        // list.
        publish()
    }

    @Throws(IOException::class)
    fun socketFor(network: Network?): Socket {
        // A non-null network binds the socket through its own socket factory. A null network gives
        // a plain, unbound Socket.
        return network?.socketFactory?.createSocket() ?: Socket()
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Errors are swallowed, for example when close runs without start ever having registered
        // the callback.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        networks.clear()
    }

    private fun refresh(
        network: Network,
        capabilities: NetworkCapabilities? = connectivity.getNetworkCapabilities(network),
        linkProperties: LinkProperties? = connectivity.getLinkProperties(network),
    ) {
        // A missing capabilities or link properties value means the network cannot be described,
        // so it is skipped.
        if (closed.get() || capabilities == null || linkProperties == null) return
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return
        val frequency = (capabilities.transportInfo as? WifiInfo)?.frequency ?: 0
        val next = WifiLanNetwork(network, linkProperties, frequency)
        // put returns the previous snapshot. A new network or a changed snapshot triggers a
        // publish.
        if (networks.put(network, next) != next) publish()
    }

    private fun publish() {
        // The listener gets a copy, so later changes to the map do not affect lists it already
        // holds.
        if (!closed.get()) listener(networks.values.toList())
    }
}
