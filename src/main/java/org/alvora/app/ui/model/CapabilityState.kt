/*
 * Readiness levels a capability can report, from READY to NOT_SUPPORTED.
 */
package org.alvora.app.ui.model

enum class CapabilityState {
    READY,
    ACTION_NEEDED,
    LIMITED,
    NOT_SUPPORTED,
}
