/*
 * Lists the device capabilities whose readiness the UI reports.
 */
package org.alvora.app.ui.model

enum class CapabilityKind {
    MOBILE,
    INTERNET,
    WIFI,
    DIRECT_WIFI,
    BLE,
    GPS,
    PERMISSION,
    STORAGE,
    MESH_RUNTIME,
}
