/*
 * Orders WifiLanNetwork values by the networkHandle of their underlying network, from lowest to
 * highest.
 */
package org.alvora.app.core.transport.lan

private class WifiNetworkHandleComparator : Comparator<WifiLanNetwork> {
    override fun compare(left: WifiLanNetwork, right: WifiLanNetwork): Int = compareValues(left.network.networkHandle, right.network.networkHandle)
}
