/*
 * Abstracts LAN service discovery: start takes the advertisement and a listener, which then hears
 * about registration, found, lost and updated services, failures and stopping. All listener
 * methods default to doing nothing.
 */
package org.alvora.app.core.transport.lan

interface LanDiscovery {
    fun start(advertisement: LanAdvertisedService, listener: Listener)

    fun stop()

    fun restart()

    interface Listener {
        fun onLocalServiceRegistered(service: LanAdvertisedService) {}
        fun onDiscoveryStarted(serviceType: String) {}

        fun onServiceFound(service: LanResolvedService) {}

        fun onServiceLost(key: LanServiceKey) {}

        /** A resolved service changed. */
        fun onServiceUpdated(
            previous: LanResolvedService,
            current: LanResolvedService,
        ) {}

        fun onFailure(failure: LanDiscoveryFailure) {}

        fun onStopped() {}
    }
}
