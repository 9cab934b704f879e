/*
 * Outcomes a bundle put can report, from insertion to quota rejection.
 */
package org.alvora.app.core.store

enum class PutBundleResult {
    INSERTED,
    DUPLICATE,
    CONFLICT,
    REJECTED_QUOTA,
}
