/*
 * Single-method factory that produces a MeshTransport on each create call, so it can be written as
 * a lambda.
 */
package org.alvora.app.core.mesh

import org.alvora.app.core.transport.MeshTransport

fun interface MeshTransportFactory {
    fun create(): MeshTransport
}
