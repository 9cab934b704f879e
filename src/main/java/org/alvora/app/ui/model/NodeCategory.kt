/*
 * Seven node categories, declared as bare constants without attached data or behavior.
 */
package org.alvora.app.ui.model

enum class NodeCategory {
    DIRECT_ONLINE,
    DIRECT_RECOVERING,
    DIRECT_CONNECTING,
    DIRECT_DISCOVERED,
    PREVIOUSLY_DIRECT,
    PREVIOUSLY_DISCOVERED,
    KNOWN_VIA_MESH,
}
