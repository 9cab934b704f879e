/*
 * Immutable display summary of a node: identity and version strings, mesh status text and flags,
 * and integer counts for battery percentage, queued bundles, nearby nodes and known routes, all
 * supplied by the caller.
 */
package org.alvora.app.ui.model

data class NodeSummaryUi(
    val displayName: String,
    val nodeId: String,
    val deviceLabel: String,
    val appVersion: String,
    val meshStatus: String,
    val connectionDiagnostic: String,
    val meshEnabled: Boolean,
    val meshReady: Boolean,
    val batteryPercent: Int,
    val queuedBundleCount: Int,
    val nearbyNodeCount: Int,
    val knownRouteCount: Int,
)
