/*
 * Implements AwareControlVerifier by passing each message and signature to the transport
 * material's discovery verification and returning its result.
 */
package org.alvora.app.core.transport.aware

import org.alvora.app.core.transport.TransportSecurityMaterial

internal class AwareControlVerifierAdapter(
    private val material: TransportSecurityMaterial,
) : AwareControlVerifier {
    override fun verify(message: ByteArray, signature: ByteArray): Boolean =
        material.verifyDiscovery(message, signature)
}
