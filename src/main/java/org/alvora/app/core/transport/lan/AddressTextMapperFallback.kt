/*
 * Function object that maps an InetAddress to text by passing it to the transport's addressText
 * method.
 */
package org.alvora.app.core.transport.lan

import java.net.InetAddress

private class AddressTextMapperFallback(
    private val transport: LanMeshTransport,
) : (InetAddress) -> String {
    override fun invoke(address: InetAddress): String = transport.addressText(address)
}
