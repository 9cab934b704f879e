/*
 * Holds a Wi-Fi multicast lock for as long as this lease is open. The lock is created and acquired
 * during construction. Any exception or missing WifiManager leaves it null, so acquired reports
 * false.
 */
package org.alvora.app.core.transport.lan

import android.content.Context
import android.net.wifi.WifiManager
import java.util.concurrent.atomic.AtomicBoolean

/** Acquires a non-reference-counted Wi-Fi multicast lock and releases it once on close. */
class WifiMulticastLease(context: Context) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val lock: WifiManager.MulticastLock? =
        runCatching {
            val manager = context.applicationContext.getSystemService(WifiManager::class.java)
            manager?.createMulticastLock(LOCK_TAG)?.apply {
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()

    val acquired: Boolean
        get() = lock?.isHeld == true && !closed.get()

    override fun close() {
        // compareAndSet lets only the first close reach release, and later or concurrent calls
        // return at once.
        if (!closed.compareAndSet(false, true)) return
        val current = lock
        if (current?.isHeld == true) {
            runCatching { current.release() }
        }
    }

    private companion object {
        const val LOCK_TAG = "AlvoRaLanNsd"
    }
}
