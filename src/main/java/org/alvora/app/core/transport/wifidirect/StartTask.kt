package org.alvora.app.core.transport.wifidirect

import org.alvora.app.core.transport.TransportStartResult

/**
 * Delegates start to startOnMain and returns its result unchanged.
 */
private suspend fun WifiDirectMeshTransport.startTask(): TransportStartResult = startOnMain()
