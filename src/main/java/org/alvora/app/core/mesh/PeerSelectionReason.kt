/*
 * Labels which rule produced a PeerSelection, from an exhausted hop budget to emergency fan-out.
 */
package org.alvora.app.core.mesh

enum class PeerSelectionReason {
    HOP_BUDGET_EXHAUSTED,
    DIRECT_TARGET,
    CONTROL_GOSSIP,
    LOCAL_GATEWAY,
    MAPPED_GATEWAY,
    MAPPED_TARGET,
    MAPPING_WARMUP,
    BOUNDED_SPRAY,
    EMERGENCY_FANOUT,
}
