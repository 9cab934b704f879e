package org.alvora.app.core.transport.wifidirect

import kotlinx.coroutines.Job

/**
 * Delegates stop to stopOnMain and returns the Job it gives.
 */
private suspend fun WifiDirectMeshTransport.stopTask(): Job = stopOnMain()
