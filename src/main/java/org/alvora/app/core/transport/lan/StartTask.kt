/*
 * Starts the transport by awaiting startOnMain and returning its start result.
 */
package org.alvora.app.core.transport.lan

import org.alvora.app.core.transport.TransportStartResult

private suspend fun startTask(transport: LanMeshTransport): TransportStartResult =
    transport.startOnMain()
