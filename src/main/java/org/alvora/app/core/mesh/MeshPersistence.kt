package org.alvora.app.core.mesh

import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.store.PutBundleResult
import org.alvora.app.core.store.ReceiptRecordResult
import org.alvora.app.core.store.StoredBundle
import java.util.UUID

/**
 * Only the cursor and terminal-receipt members have defaults. runtimeCursor always yields "0",
 * advancing always reports success, and retirement always reports false, so an implementation
 * lacking them never retires a bundle.
 */
interface MeshPersistence {
    suspend fun upsertNode(observation: NodeObservation)
    suspend fun nodes(incidentNamespace: String, nowMillis: Long): List<NodeObservation>
    suspend fun putBundle(bundle: StoredBundle, nowMillis: Long): PutBundleResult
    suspend fun bundle(bundleId: UUID): StoredBundle?
    suspend fun inventoryIds(incidentNamespace: String, nowMillis: Long, limit: Int): List<String>
    suspend fun gatewayOutboundBundles(incidentNamespace: String, nowMillis: Long, limit: Int): List<StoredBundle>
    suspend fun recordReceipt(incidentNamespace: String, receipt: DeliveryReceipt, nowMillis: Long): ReceiptRecordResult
    /** Update the processing state of a bundle; returns whether it was updated. */
    suspend fun updateBundleState(bundleId: UUID, state: BundleState, nowMillis: Long): Boolean
    suspend fun markLinkRecovering(incidentNamespace: String, peerId: String)
    suspend fun markLinkOffline(incidentNamespace: String, peerId: String, nowMillis: Long)
    /**
     * Covers every peer of the namespace in one call, unlike markLinkOffline, which takes a single
     * peer.
     */
    suspend fun markAllLinksOffline(incidentNamespace: String, nowMillis: Long)
    /** Record that a bundle was sent to a peer. */
    suspend fun markSent(bundleId: UUID, peerId: String, nowMillis: Long)

    /** Select bundles to send to one direct peer. */
    suspend fun sendCandidates(
        incidentNamespace: String,
        peerId: String,
        remoteInventory: Set<String>,
        offerIds: Set<String>,
        nowMillis: Long,
        limit: Int,
    ): List<StoredBundle>
    suspend fun recordTransferOffer(bundleId: UUID, peerId: String, nowMillis: Long)
    /**
     * Checks offers recorded by recordTransferOffer for the same bundle and peer, bounded by
     * sinceMillis.
     */
    suspend fun hasRecentTransferOffer(bundleId: UUID, peerId: String, sinceMillis: Long): Boolean
    suspend fun maintenance(nowMillis: Long)
    suspend fun queueCount(incidentNamespace: String, nowMillis: Long): Int

    /** Local consumer state by incident namespace; "0" by default. */
    suspend fun runtimeCursor(incidentNamespace: String, key: String): String? = "0"

    /** Advance local consumer state; returns whether it was advanced. */
    suspend fun advanceRuntimeCursor(
        incidentNamespace: String,
        key: String,
        value: String,
        nowMillis: Long,
    ): Boolean = true

    /** Retire a bundle for a terminal receipt; returns whether it was retired. */
    suspend fun retireBundleForTerminalReceipt(
        bundleId: UUID,
        expectedPayloadHash: ByteArray,
        receipt: DeliveryReceipt,
        nowMillis: Long,
    ): Boolean = false
}
