/*
 * Enumerates the three kinds of evidence recorded for a node.
 */
package org.alvora.app.core.store

enum class NodeEvidence {
    DIRECT_ACTIVE,
    DIRECT_PREVIOUS,
    REPORTED_VIA_MESH
}
