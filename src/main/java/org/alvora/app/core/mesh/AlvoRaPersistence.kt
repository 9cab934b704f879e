/*
 * Adapts AlvoRaStore to the MeshPersistence interface so mesh code depends on the interface rather
 * than on the store. Each override is a suspend function that awaits the store method of the same
 * name with the same arguments and returns its result unchanged. Call order, shared state and
 * concurrency rules therefore all belong to the store. The class holds no state beyond the store
 * reference.
 */
package org.alvora.app.core.mesh

import java.util.UUID
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.store.BundleState
import org.alvora.app.core.store.AlvoRaStore
import org.alvora.app.core.store.NodeObservation
import org.alvora.app.core.store.PutBundleResult
import org.alvora.app.core.store.ReceiptRecordResult
import org.alvora.app.core.store.StoredBundle

/**
 * Forwards every call unchanged to the store, with no checks, clamping or retries of its own, so
 * limits, unknown IDs and empty sets behave exactly as AlvoRaStore defines.
 */
internal class AlvoRaPersistence(
    private val store: AlvoRaStore,
) : MeshPersistence {
    override suspend fun putBundle(bundle: StoredBundle, nowMillis: Long): PutBundleResult {
        return store.putBundle(bundle, nowMillis)
    }

    override suspend fun inventoryIds(
        incidentNamespace: String,
        nowMillis: Long,
        limit: Int,
    ): List<String> {
        // This is a positional call, so the argument order must follow the store's parameters.
        // Here a swap would not compile, because String, Long and Int are distinct types.
        return store.inventoryIds(incidentNamespace, nowMillis, limit)
    }

    override suspend fun sendCandidates(
        incidentNamespace: String,
        peerId: String,
        remoteInventory: Set<String>,
        offerIds: Set<String>,
        nowMillis: Long,
        limit: Int,
    ): List<StoredBundle> {
        // Named arguments matter here because there are two String parameters and two Set<String>
        // parameters. With names, a change in the store's parameter order cannot silently exchange
        // peerId with incidentNamespace or remoteInventory with offerIds.
        return store.sendCandidates(
            incidentNamespace = incidentNamespace,
            peerId = peerId,
            remoteInventory = remoteInventory,
            offerIds = offerIds,
            nowMillis = nowMillis,
            limit = limit,
        )
    }

    override suspend fun recordTransferOffer(
        bundleId: UUID,
        peerId: String,
        nowMillis: Long,
    ) {
        store.recordTransferOffer(bundleId = bundleId, peerId = peerId, nowMillis = nowMillis)
    }

    override suspend fun hasRecentTransferOffer(
        bundleId: UUID,
        peerId: String,
        sinceMillis: Long,
    ): Boolean {
        // sinceMillis is passed through as given. The caller chooses the cutoff, and no current
        // time reaches the store on this path.
        return store.hasRecentTransferOffer(bundleId = bundleId, peerId = peerId, sinceMillis = sinceMillis)
    }

    override suspend fun markSent(bundleId: UUID, peerId: String, nowMillis: Long) {
        store.markSent(bundleId = bundleId, peerId = peerId, nowMillis = nowMillis)
    }

    override suspend fun updateBundleState(
        bundleId: UUID,
        state: BundleState,
        nowMillis: Long,
    ): Boolean {
        // The Boolean comes straight from the store, and this layer attaches no meaning of its own
        // to a false result.
        return store.updateBundleState(bundleId = bundleId, state = state, nowMillis = nowMillis)
    }

    override suspend fun recordReceipt(
        incidentNamespace: String,
        receipt: DeliveryReceipt,
        nowMillis: Long,
    ): ReceiptRecordResult {
        return store.recordReceipt(
            incidentNamespace = incidentNamespace,
            receipt = receipt,
            nowMillis = nowMillis,
        )
    }

    override suspend fun retireBundleForTerminalReceipt(
        bundleId: UUID,
        expectedPayloadHash: ByteArray,
        receipt: DeliveryReceipt,
        nowMillis: Long,
    ): Boolean {
        // expectedPayloadHash is passed as the same array reference and is not copied, so changes
        // the caller makes to that array are visible to the store.
        return store.retireBundleForTerminalReceipt(
            bundleId = bundleId,
            expectedPayloadHash = expectedPayloadHash,
            receipt = receipt,
            nowMillis = nowMillis,
        )
    }

    override suspend fun upsertNode(observation: NodeObservation) {
        store.upsertNode(observation)
    }

    override suspend fun markLinkRecovering(incidentNamespace: String, peerId: String) {
        // Both parameters are String, so reversing them would still compile. The positional order
        // has to track the store's signature.
        store.markLinkRecovering(incidentNamespace, peerId)
    }

    override suspend fun markLinkOffline(incidentNamespace: String, peerId: String, nowMillis: Long) {
        // This call is positional like the one above, so incidentNamespace and peerId must stay in
        // the store's order.
        store.markLinkOffline(incidentNamespace, peerId, nowMillis)
    }

    override suspend fun markAllLinksOffline(incidentNamespace: String, nowMillis: Long) {
        store.markAllLinksOffline(incidentNamespace, nowMillis)
    }

    override suspend fun nodes(incidentNamespace: String, nowMillis: Long): List<NodeObservation> {
        return store.nodes(incidentNamespace, nowMillis)
    }

    override suspend fun gatewayOutboundBundles(
        incidentNamespace: String,
        nowMillis: Long,
        limit: Int,
    ): List<StoredBundle> {
        return store.gatewayOutboundBundles(
            incidentNamespace = incidentNamespace,
            nowMillis = nowMillis,
            limit = limit,
        )
    }

    override suspend fun bundle(bundleId: UUID): StoredBundle? {
        // A null result from the store is returned as is, with no fallback lookup.
        return store.bundle(bundleId)
    }

    override suspend fun queueCount(incidentNamespace: String, nowMillis: Long): Int {
        return store.queueCount(incidentNamespace, nowMillis)
    }

    override suspend fun runtimeCursor(incidentNamespace: String, key: String): String {
        // incidentNamespace and key are both String and passed positionally, so their order must
        // match the store's parameters.
        return store.runtimeCursor(incidentNamespace, key)
    }

    override suspend fun advanceRuntimeCursor(
        incidentNamespace: String,
        key: String,
        value: String,
        nowMillis: Long,
    ): Boolean {
        // Three String arguments are passed positionally, so a reordering in the store's signature
        // would not be caught at compile time.
        return store.advanceRuntimeCursor(incidentNamespace, key, value, nowMillis)
    }

    override suspend fun maintenance(nowMillis: Long) {
        // Maintenance runs only when a caller invokes this method, because the adapter schedules
        // nothing itself.
        store.maintenance(nowMillis)
    }
}
