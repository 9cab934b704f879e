package org.alvora.app.core.transport.lan

/** Verdict of [LanDialCoordinator.observe] on one discovery result. */
enum class LanPeerObservationResult {
    ADDED,
    REFRESHED,
    REPLACED_NEW_EPOCH,
    REJECTED_STALE_EPOCH,
    REJECTED_SELF,
    REJECTED_CONTEXT,
    REJECTED_CONFLICT,
}
