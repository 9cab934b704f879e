/*
 * Outcome of a dial callback: either applied or classed as stale.
 */
package org.alvora.app.core.transport.lan

enum class LanDialCallbackDisposition {
    APPLIED,
    STALE_CALLBACK,
}
