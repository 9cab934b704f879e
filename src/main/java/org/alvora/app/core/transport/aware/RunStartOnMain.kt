/*
 * Internal suspend wrapper that returns startOnMain()'s TransportStartResult unchanged.
 */
package org.alvora.app.core.transport.aware

import org.alvora.app.core.transport.TransportStartResult

internal suspend fun AwareMeshTransport.runStartOnMain(): TransportStartResult = startOnMain()
