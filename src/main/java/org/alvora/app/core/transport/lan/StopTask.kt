/*
 * Stops the transport through stopOnMain and returns the Job it yields, which may be null.
 */
package org.alvora.app.core.transport.lan

import kotlinx.coroutines.Job

private suspend fun stopTask(transport: LanMeshTransport): Job? = transport.stopOnMain()
