/*
 * Wraps an OkHttp call as a handler that cancels it, whatever the cause.
 */
package org.alvora.app.core.gateway

import okhttp3.Call

internal class AwaitResponseCancel(
    private val call: Call,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = call.cancel()
}
