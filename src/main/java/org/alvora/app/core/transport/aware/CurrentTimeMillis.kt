/*
 * Supplies wall-clock time in milliseconds as a plain () -> Long clock.
 */
package org.alvora.app.core.transport.aware

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
