/*
 * Immutable value holding location permission and service flags plus preformatted status and fix
 * labels.
 */
package org.alvora.app.ui.model

data class LocationTelemetryUi(
    val permissionGranted: Boolean,
    val locationEnabled: Boolean,
    val sampleAvailable: Boolean,
    val statusLabel: String,
    val fixLabel: String,
)
