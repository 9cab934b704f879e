/*
 * Exposes OkHttp's Call.cancel as a plain function value taking the call.
 */
package org.alvora.app.core.gateway

import okhttp3.Call

internal val CancelInFlight: (Call) -> Unit = Call::cancel
