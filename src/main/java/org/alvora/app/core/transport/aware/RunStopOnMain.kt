/*
 * Internal suspend wrapper that returns stopOnMain()'s Job, possibly null, unchanged.
 */
package org.alvora.app.core.transport.aware

import kotlinx.coroutines.Job

internal suspend fun AwareMeshTransport.runStopOnMain(): Job? = stopOnMain()
