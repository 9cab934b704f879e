/*
 * Immutable set of display-ready node fields; hopCount and signalLabel are nullable and may be
 * absent.
 */
package org.alvora.app.ui.model

data class NodeUi(
    val id: String,
    val displayName: String,
    val shortId: String,
    val category: NodeCategory,
    val statusLabel: String,
    val lastSeenLabel: String,
    val routeLabel: String,
    val hopCount: Int?,
    val signalLabel: String?,
)
