/*
 * One capability entry: its kind and state plus three display texts.
 */
package org.alvora.app.ui.model

data class CapabilityUi(
    val kind: CapabilityKind,
    val title: String,
    val detail: String,
    val statusLabel: String,
    val state: CapabilityState,
)
