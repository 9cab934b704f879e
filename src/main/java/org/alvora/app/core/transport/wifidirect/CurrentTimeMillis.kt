/*
 * Wraps System.currentTimeMillis as a () -> Long function object.
 */
package org.alvora.app.core.transport.wifidirect

internal object CurrentTimeMillis : Function0<Long> {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
