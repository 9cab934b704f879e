/*
 * Implements AwareControlSigner by handing each canonical control record to the transport
 * material's discovery signing.
 */
package org.alvora.app.core.transport.aware

import org.alvora.app.core.transport.TransportSecurityMaterial

internal class AwareControlSignerAdapter(
    private val material: TransportSecurityMaterial,
) : AwareControlSigner {
    override fun sign(canonicalRecord: ByteArray): ByteArray = material.signDiscovery(canonicalRecord)
}
