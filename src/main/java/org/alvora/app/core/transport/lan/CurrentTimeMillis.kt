/*
 * Wall-clock time source in epoch milliseconds that fits anywhere a () -> Long clock is expected.
 */
package org.alvora.app.core.transport.lan

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
