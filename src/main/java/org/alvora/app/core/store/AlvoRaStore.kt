/*
 * Keeps a device's message bundles, delivery receipts, peer node records, send and offer ledgers,
 * tombstones and runtime cursors in one SQLite database. Every public call runs on the IO
 * dispatcher under a single mutex, so reads and multi-step writes never interleave. Inserts run
 * inside transactions that first prune expired rows and, when the bundle or receipt quota is full,
 * evict older rows in a fixed order before the new row is checked against the limits again.
 * Deleted bundles leave tombstones, so a later copy with the same id is reported as a duplicate or
 * conflict instead of being stored again. Writes that change data publish a StoreChange on a
 * shared flow for observers.
 */
package org.alvora.app.core.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.alvora.app.core.model.AckStage
import org.alvora.app.core.model.ChatMode
import org.alvora.app.core.model.DeliveryReceipt
import org.alvora.app.core.model.MessagePriority
import org.alvora.app.core.model.NodeId
import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.model.ReceiptEvidenceDecision
import org.alvora.app.core.model.ReceiptEvidencePolicy
import org.alvora.app.core.model.ReceiptObjective
import org.alvora.app.core.model.TargetType

/**
 * Opens the database through the application context, so the helper does not keep a reference to
 * the caller's context.
 */
class AlvoRaStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * Held by ioLocked around every public operation; it is not reentrant, which is why the
     * private *Locked helpers take the database and never lock again.
     */
    private val mutex = Mutex()
    /**
     * Supplies the rotating offset that inventoryIds uses to walk through a namespace's bundle ids
     * one page at a time.
     */
    private val inventoryPager = InventoryPager()
    /**
     * tryEmit never suspends: when a slow collector has filled the 64 extra slots, the event is
     * dropped rather than blocking the store.
     */
    private val mutableChanges = MutableSharedFlow<StoreChange>(
        extraBufferCapacity = 64,
    )

    /**
     * Read-only view for observers; each emission only names which area changed, so collectors
     * must re-query to see the new data.
     */
    val changes: SharedFlow<StoreChange> = mutableChanges.asSharedFlow()

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Needed for the ON DELETE CASCADE clauses: deleting a bundle then also removes its
        // sent_ledger and offered_ledger rows.
        db.setForeignKeyConstraintsEnabled(true)
        // Write-ahead logging lets readableDatabase reads proceed while a write transaction is
        // open.
        db.enableWriteAheadLogging()
    }

    /**
     * Builds the current schema from scratch; tables shared with onUpgrade use IF NOT EXISTS
     * helpers, so both paths produce the same definitions.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Enum-like columns hold ordinals or wire codes, frames and hashes are blobs, and every
        // time column is epoch milliseconds.
        db.execSQL("""
            CREATE TABLE bundles (
                id TEXT PRIMARY KEY NOT NULL,
                incident_namespace TEXT NOT NULL,
                sender_id TEXT NOT NULL,
                sender_name TEXT NOT NULL,
                target_type INTEGER NOT NULL,
                target_value TEXT NOT NULL,
                chat_mode INTEGER NOT NULL,
                max_hops INTEGER NOT NULL,
                created_at INTEGER NOT NULL,
                expires_at INTEGER NOT NULL,
                priority INTEGER NOT NULL,
                payload_type INTEGER NOT NULL,
                encrypted_frame BLOB NOT NULL,
                frame_hash BLOB NOT NULL,
                hop_count INTEGER NOT NULL,
                local_origin INTEGER NOT NULL,
                state INTEGER NOT NULL,
                inserted_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())
        // The three indexes cover state with priority and expiry, chat mode with creation time,
        // and namespace with expiry, the columns the bundle queries filter and order by.
        db.execSQL("CREATE INDEX bundles_queue ON bundles(state, priority DESC, expires_at ASC)")
        db.execSQL("CREATE INDEX bundles_chat ON bundles(chat_mode, created_at DESC)")
        db.execSQL("CREATE INDEX bundles_incident ON bundles(incident_namespace, expires_at)")

        // Created through a helper because onUpgrade rebuilds the receipts table the same way.
        createReceiptsTable(db)
        db.execSQL("""
            CREATE TABLE nodes (
                incident_namespace TEXT NOT NULL,
                node_id TEXT NOT NULL,
                display_name TEXT NOT NULL,
                evidence INTEGER NOT NULL,
                last_direct_seen INTEGER,
                last_reported INTEGER NOT NULL,
                report_expires INTEGER NOT NULL,
                via_node_id TEXT,
                hop_count INTEGER,
                signal_dbm INTEGER,
                capabilities_json TEXT NOT NULL,
                direct_linked INTEGER NOT NULL,
                PRIMARY KEY(incident_namespace, node_id)
            )
        """.trimIndent())
        // Column order mirrors the ORDER BY in nodes(): linked peers first, then evidence, then
        // latest report.
        db.execSQL("CREATE INDEX nodes_presence ON nodes(incident_namespace, direct_linked DESC, evidence, last_reported DESC)")
        // One row per bundle and peer; the composite key lets markSent overwrite the timestamp
        // instead of piling up rows.
        db.execSQL("""
            CREATE TABLE sent_ledger (
                bundle_id TEXT NOT NULL,
                peer_id TEXT NOT NULL,
                last_sent_at INTEGER NOT NULL,
                PRIMARY KEY(bundle_id, peer_id),
                FOREIGN KEY(bundle_id) REFERENCES bundles(id) ON DELETE CASCADE
            )
        """.trimIndent())
        createOfferedLedger(db)
        // payload_hash, terminal_stage and objective are nullable because eviction writes
        // tombstones without a terminal stage or objective.
        db.execSQL("""
            CREATE TABLE tombstones (
                bundle_id TEXT PRIMARY KEY NOT NULL,
                payload_hash BLOB,
                terminal_stage INTEGER,
                objective INTEGER,
                retain_until INTEGER NOT NULL
            )
        """.trimIndent())
        createRuntimeCursorsTable(db)
    }

    /**
     * Migrations run cumulatively: a database at version 12 passes the <13, <14 and <15 steps in
     * that order. Anything older than 11 is dropped and rebuilt, losing all stored data.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Tables are dropped children first, though foreign keys still point at bundles;
        // runtime_cursors is left in place and onCreate recreates it only if missing.
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS offered_ledger")
            db.execSQL("DROP TABLE IF EXISTS sent_ledger")
            db.execSQL("DROP TABLE IF EXISTS tombstones")
            db.execSQL("DROP TABLE IF EXISTS receipts")
            db.execSQL("DROP TABLE IF EXISTS nodes")
            db.execSQL("DROP TABLE IF EXISTS bundles")
            onCreate(db)
            return
        }
        // Version 11 lacked the offered ledger, so it is added empty.
        if (oldVersion < 12) {
            createOfferedLedger(db)
        }
        // Receipts from before version 13 are discarded and the table is recreated with the full
        // current column set.
        if (oldVersion < 13) {
            db.execSQL("DROP TABLE IF EXISTS receipts")
            createReceiptsTable(db)
        }
        // The receipts ALTERs run only when the table dates from version 13; a table just rebuilt
        // by the <13 step already has these columns and adding them again would fail.
        if (oldVersion < 14) {
            if (oldVersion >= 13) {
                db.execSQL("ALTER TABLE receipts ADD COLUMN payload_hash TEXT")
                db.execSQL(
                    "ALTER TABLE receipts ADD COLUMN issuer_id TEXT",
                )
                db.execSQL(
                    "ALTER TABLE receipts ADD COLUMN issuer_sequence INTEGER NOT NULL DEFAULT 0",
                )
                db.execSQL(
                    "ALTER TABLE receipts ADD COLUMN objective INTEGER",
                )
            }
            // Tombstones from versions 11 to 13 lack these columns, so they are always added;
            // existing rows get nulls.
            db.execSQL("ALTER TABLE tombstones ADD COLUMN payload_hash BLOB")
            db.execSQL("ALTER TABLE tombstones ADD COLUMN terminal_stage INTEGER")
            db.execSQL("ALTER TABLE tombstones ADD COLUMN objective INTEGER")
            // Uses IF NOT EXISTS, so it is harmless after createReceiptsTable has already made the
            // index.
            createReceiptEvidenceIndex(db)
        }
        // Runtime cursors start empty, and runtimeCursor reports "0" for any missing key.
        if (oldVersion < 15) createRuntimeCursorsTable(db)
    }

    /**
     * The key (incident_namespace, dedup_key) is what makes the CONFLICT_IGNORE insert in
     * recordReceipt report repeats as duplicates.
     */
    private fun createReceiptsTable(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS receipts (
                incident_namespace TEXT NOT NULL,
                dedup_key TEXT NOT NULL,
                original_message_id TEXT NOT NULL,
                original_mode INTEGER NOT NULL,
                stage INTEGER NOT NULL,
                reporter_id TEXT NOT NULL,
                reporter_name TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                inserted_at INTEGER NOT NULL,
                retain_until INTEGER NOT NULL,
                payload_hash TEXT,
                issuer_id TEXT,
                issuer_sequence INTEGER NOT NULL DEFAULT 0,
                objective INTEGER,
                PRIMARY KEY(incident_namespace, dedup_key)
            )
        """.trimIndent())
        // Serves readReceiptsForLocked, which looks up all receipts of one message in one
        // namespace.
        db.execSQL("""
            CREATE INDEX IF NOT EXISTS receipts_message
            ON receipts(incident_namespace, original_message_id, timestamp)
        """.trimIndent())
        // Lets pruneReceiptsLocked find rows past their retention deadline.
        db.execSQL("CREATE INDEX IF NOT EXISTS receipts_retention ON receipts(retain_until)")
        createReceiptEvidenceIndex(db)
    }

    /**
     * Kept separate so the version 14 migration can add just this index to an existing receipts
     * table.
     */
    private fun createReceiptEvidenceIndex(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE INDEX IF NOT EXISTS receipts_issuer_sequence
            ON receipts(incident_namespace, original_message_id, issuer_id, issuer_sequence)
        """.trimIndent())
    }

    /**
     * Rows cascade away with their bundle; the age index supports maintenance deleting entries
     * older than the offer retention.
     */
    private fun createOfferedLedger(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS offered_ledger (
                bundle_id TEXT NOT NULL,
                peer_id TEXT NOT NULL,
                last_offered_at INTEGER NOT NULL,
                PRIMARY KEY(bundle_id, peer_id),
                FOREIGN KEY(bundle_id) REFERENCES bundles(id) ON DELETE CASCADE
            )
        """.trimIndent())
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS offered_ledger_age ON offered_ledger(last_offered_at)",
        )
    }

    /**
     * Cursor values are stored as decimal text and compared numerically in advanceRuntimeCursor.
     */
    private fun createRuntimeCursorsTable(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS runtime_cursors (
                incident_namespace TEXT NOT NULL,
                cursor_key TEXT NOT NULL,
                cursor_value TEXT NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(incident_namespace, cursor_key)
            )
        """.trimIndent())
    }

    /**
     * Returns the stored cursor for the namespace and key, or "0" when none has been written.
     */
    suspend fun runtimeCursor(incidentNamespace: String, key: String): String = ioLocked {
        // A blank namespace or a key outside RUNTIME_CURSOR_KEY throws IllegalArgumentException
        // before any query.
        require(incidentNamespace.isNotBlank())
        require(RUNTIME_CURSOR_KEY.matches(key))
        // A stored value is revalidated on read, so a row that no longer matches
        // RUNTIME_CURSOR_VALUE throws instead of being returned.
        readableDatabase.rawQuery(
            """
            SELECT cursor_value FROM runtime_cursors
            WHERE incident_namespace = ? AND cursor_key = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(incidentNamespace, key),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).also(::validateRuntimeCursor) else "0" }
    }

    /**
     * Advances a runtime cursor. A value lower than the stored one is refused
     * and an equal value is accepted without writing.
     */
    suspend fun advanceRuntimeCursor(
        incidentNamespace: String,
        key: String,
        value: String,
        nowMillis: Long,
    ): Boolean = ioLocked {
        require(incidentNamespace.isNotBlank())
        require(RUNTIME_CURSOR_KEY.matches(key))
        // Only decimal text with no leading zeros, at most 19 digits, gets past this check; for
        // example "42" passes, "042" and "-1" throw.
        validateRuntimeCursor(value)
        require(nowMillis >= 0)
        // Comparison is numeric, not textual: "10" beats "9" even though it sorts lower as a
        // string.
        val next = value.toLong()
        val db = writableDatabase
        val current = db.rawQuery(
            """
            SELECT cursor_value FROM runtime_cursors
            WHERE incident_namespace = ? AND cursor_key = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(incidentNamespace, key),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).also(::validateRuntimeCursor).toLong() else 0L
        }
        // Example: stored "5". Passing "3" returns false, "5" returns true with no write, and "7"
        // replaces the row and returns true.
        if (next < current) return@ioLocked false
        if (next == current) return@ioLocked true
        // REPLACE covers both the first write and later advances under the (namespace, key)
        // primary key.
        db.insertWithOnConflict("runtime_cursors", null, ContentValues().apply {
            put("incident_namespace", incidentNamespace)
            put("cursor_key", key)
            put("cursor_value", value)
            put("updated_at", nowMillis)
        }, SQLiteDatabase.CONFLICT_REPLACE) != -1L
    }

    private fun validateRuntimeCursor(value: String) {
        require(RUNTIME_CURSOR_VALUE.matches(value)) { "Runtime cursor is outside the limit" }
    }

    /**
     * Stores a new bundle unless its id already exists, a live tombstone covers it, or no room can
     * be made. Duplicate, conflict and tombstone answers commit without inserting anything.
     */
    suspend fun putBundle(bundle: StoredBundle, nowMillis: Long): PutBundleResult = ioLocked {
        val db = writableDatabase
        var changed = false
        // Stays REJECTED_QUOTA when reclaiming expired or evictable rows still leaves too little
        // room.
        var result = PutBundleResult.REJECTED_QUOTA
        db.beginTransaction()
        try {
            // Checked first so an existing row is never evicted or replaced on behalf of the same
            // id.
            val existingHash = db.rawQuery(
                "SELECT frame_hash FROM bundles WHERE id = ?",
                arrayOf(bundle.id.toString()),
            ).use { existing -> if (existing.moveToFirst()) existing.getBlob(0) else null }
            if (existingHash != null) {
                // Same id with an equal frame hash is a harmless resend; a different hash means a
                // second frame claims the same id.
                result = if (MessageDigest.isEqual(existingHash, bundle.frameHash)) {
                    PutBundleResult.DUPLICATE
                } else {
                    PutBundleResult.CONFLICT
                }
                db.setTransactionSuccessful()
                return@ioLocked result
            }

            // A tombstone still inside its retention window stops a deleted bundle from being
            // stored again.
            liveTombstoneResultLocked(db, bundle, nowMillis)?.let { tombstoneResult ->
                result = tombstoneResult
                db.setTransactionSuccessful()
                return@ioLocked result
            }

            // changed is set from reclaim alone, so observers hear about evictions even when the
            // insert is then refused.
            changed = reclaimForInsertLocked(db, bundle, nowMillis) > 0
            // Capacity is re-measured after reclaiming; the reclaim snapshot is only an estimate
            // used to pick rows.
            if (hasCapacityForLocked(db, bundle.encryptedFrame.size)) {
                db.insertOrThrow("bundles", null, bundle.toValues(nowMillis))
                changed = true
                result = PutBundleResult.INSERTED
            }
            // Committed even when rejected for quota, so the prune and eviction work is kept.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Emitted after endTransaction so collectors never re-query against uncommitted rows.
        if (changed) {
            mutableChanges.tryEmit(StoreChange.Bundles)
        }
        result
    }

    /**
     * Returns one page of ids for the namespace, skipping expired bundles and states named by
     * StoreRetentionPolicy.antiEntropyExcludedOrdinals, sorted by priority then age.
     */
    suspend fun inventoryIds(
        incidentNamespace: String,
        nowMillis: Long,
        limit: Int = MAX_INVENTORY_IDS,
    ): List<String> = ioLocked {
        val db = readableDatabase
        // Example: a limit of 0 becomes 1 and 20,000 becomes 8,192.
        val pageLimit = limit.coerceIn(1, MAX_INVENTORY_IDS)
        // Both queries bind exactly three excluded states, so the policy list must supply at least
        // three entries.
        val excluded = StoreRetentionPolicy.antiEntropyExcludedOrdinals
        val excludedArgs = arrayOf(
            excluded[0].toString(),
            excluded[1].toString(),
            excluded[2].toString(),
        )
        // The count uses the same filter as the page query so the pager's offset stays within the
        // eligible rows.
        val count = db.rawQuery("""
            SELECT COUNT(*) FROM bundles
            WHERE incident_namespace = ? AND expires_at >= ? AND state NOT IN (?, ?, ?)
        """.trimIndent(), arrayOf(incidentNamespace, nowMillis.toString()) + excludedArgs)
            .use { cursor ->
                cursor.moveToFirst()
                cursor.getInt(0)
            }
        // The offset comes from InventoryPager, which is given the namespace, the eligible count
        // and the page size.
        val offset = inventoryPager.nextOffset(incidentNamespace, count, pageLimit)
        // id is the last sort key, so rows with equal priority and creation time still come out in
        // a stable order across pages.
        db.rawQuery("""
            SELECT id FROM bundles
            WHERE incident_namespace = ? AND expires_at >= ? AND state NOT IN (?, ?, ?)
            ORDER BY priority DESC, created_at ASC, id ASC LIMIT ? OFFSET ?
        """.trimIndent(),
            arrayOf(incidentNamespace, nowMillis.toString()) + excludedArgs +
                arrayOf(pageLimit.toString(), offset.toString()),
        ).use { cursor -> cursor.mapRows { it.getString(0) } }
    }

    /**
     * Chooses bundles to send to one peer: only ids in offerIds that the peer's inventory lacks,
     * outside the cooldown, unexpired and not in an excluded state. Bundles never sent or offered
     * to this peer come first, then the least recently contacted.
     */
    suspend fun sendCandidates(
        incidentNamespace: String,
        peerId: String,
        remoteInventory: Set<String>,
        offerIds: Set<String>,
        nowMillis: Long,
        limit: Int = 96,
    ): List<StoredBundle> = ioLocked {
        // Without offered ids nothing can pass the filter, so the queries are skipped.
        if (offerIds.isEmpty()) return@ioLocked emptyList()
        val db = readableDatabase
        val excluded = StoreRetentionPolicy.antiEntropyExcludedOrdinals
        // The left joins give null timestamps for pairs never sent or offered; a pair contacted
        // within the last 15 seconds fails the cooldown clauses and is left out.
        val selectedIds = db.rawQuery("""
            SELECT b.id, b.chat_mode, b.target_value, b.hop_count, b.max_hops
            FROM bundles b
            LEFT JOIN sent_ledger s ON s.bundle_id = b.id AND s.peer_id = ?
            LEFT JOIN offered_ledger o ON o.bundle_id = b.id AND o.peer_id = ?
            WHERE b.incident_namespace = ?
              AND b.expires_at >= ?
              AND b.state NOT IN (?, ?, ?)
              AND (s.last_sent_at IS NULL OR s.last_sent_at <= ?)
              AND (o.last_offered_at IS NULL OR o.last_offered_at <= ?)
            ORDER BY CASE
                         WHEN s.last_sent_at IS NULL AND o.last_offered_at IS NULL THEN 0
                         ELSE 1
                     END,
                     COALESCE(o.last_offered_at, s.last_sent_at) ASC,
                     b.priority DESC,
                     b.expires_at ASC,
                     b.created_at ASC,
                     b.id ASC
        """.trimIndent(), arrayOf(
            peerId,
            peerId,
            incidentNamespace,
            nowMillis.toString(),
            excluded[0].toString(),
            excluded[1].toString(),
            excluded[2].toString(),
            (nowMillis - SEND_RETRY_COOLDOWN_MILLIS).toString(),
            (nowMillis - SEND_RETRY_COOLDOWN_MILLIS).toString(),
        )).use { cursor ->
            val max = limit.coerceIn(1, 256)
            // The SQL returns all matching rows; the offer set, remote inventory and hop rules are
            // applied here, stopping once the clamped limit of 1 to 256 is reached.
            buildList {
                while (cursor.moveToNext() && size < max) {
                    val id = cursor.getString(0)
                    // Ids not offered, or already held by the peer, are skipped without counting
                    // toward the limit.
                    if (id !in offerIds || id in remoteInventory) continue
                    val mode = ChatMode.fromWireCode(cursor.getInt(1))
                    val target = cursor.getString(2)
                    val hops = cursor.getInt(3)
                    val maxHops = cursor.getInt(4)
                    // A direct bundle only goes to its own target and only before any hop; passive
                    // and server bundles go anywhere while hop_count is below max_hops. Example:
                    // hops 3, max 3 is skipped.
                    val isEligible = when (mode) {
                        ChatMode.DIRECT -> target == peerId && hops == 0
                        ChatMode.PASSIVE, ChatMode.SERVER -> hops < maxHops
                    }
                    if (isEligible) add(id)
                }
            }
        }
        // Returning early avoids building an IN () clause with no placeholders.
        if (selectedIds.isEmpty()) return@ioLocked emptyList()
        // One placeholder per selected id; the list holds at most 256 entries because of the
        // clamp.
        val placeholders = selectedIds.joinToString { "?" }
        // SQL IN does not keep the requested order, so rows are keyed by id and put back in order
        // below.
        val byId = db.rawQuery("""
            SELECT ${BUNDLE_COLUMNS.joinToString()} FROM bundles
            WHERE id IN ($placeholders)
            """.trimIndent(),
            selectedIds.toTypedArray(),
        ).use { cursor -> cursor.mapRows { it.readBundle() }.associateBy { it.id.toString() } }
        // Restores the chosen send order; an id with no matching row is dropped.
        selectedIds.mapNotNull(byId::get)
    }

    /**
     * REPLACE keeps one row per bundle and peer holding the timestamp of the latest call; the row
     * feeds the sendCandidates cooldown and is removed after 14 days by maintenance.
     */
    suspend fun markSent(bundleId: UUID, peerId: String, nowMillis: Long): Unit = ioLocked {
        writableDatabase.insertWithOnConflict(
            "sent_ledger",
            null,
            ContentValues().apply {
                put("bundle_id", bundleId.toString())
                put("peer_id", peerId)
                put("last_sent_at", nowMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Estimates the storage cost of one receipt the same way the SQL sums do: UTF-8 lengths of
     * seven text fields plus 64. Example: fields totalling 180 bytes give 244.
     */
    private fun receiptStoredBytes(incidentNamespace: String, receipt: DeliveryReceipt): Long {
        val textBytes = listOf(
            incidentNamespace,
            receipt.deduplicationKey,
            receipt.originalMessageId.toString(),
            receipt.reporterId.value,
            receipt.reporterName,
            receipt.payloadHash.orEmpty(),
            receipt.issuerId.value,
        ).sumOf { it.toByteArray(Charsets.UTF_8).size.toLong() }
        // The fixed 64 stands for the non-text columns and matches the literal in the SQL size
        // sums.
        return RECEIPT_ROW_OVERHEAD_BYTES + textBytes
    }

    /**
     * Returns the current row count and estimated byte total; an empty table gives 0 and 0 through
     * COALESCE.
     */
    private fun receiptCapacityLocked(db: SQLiteDatabase): ReceiptCapacity =
        db.rawQuery("""
                SELECT COUNT(*), COALESCE(SUM(
                    LENGTH(CAST(incident_namespace AS BLOB)) +
                    LENGTH(CAST(dedup_key AS BLOB)) +
                    LENGTH(CAST(original_message_id AS BLOB)) +
                    LENGTH(CAST(reporter_id AS BLOB)) +
                    LENGTH(CAST(reporter_name AS BLOB)) +
                    LENGTH(CAST(COALESCE(payload_hash, '') AS BLOB)) +
                    LENGTH(CAST(COALESCE(issuer_id, '') AS BLOB)) + 64
                ), 0)
                FROM receipts
            """.trimIndent(), null).use { cursor ->
            cursor.moveToFirst()
            ReceiptCapacity(cursor.getInt(0), cursor.getLong(1))
        }

    /**
     * Evicts receipts until one more row of incomingBytes fits, returning how many were deleted.
     * Other namespaces are drained first; the active namespace is only touched if that is not
     * enough.
     */
    private fun ensureReceiptCapacityLocked(
        db: SQLiteDatabase,
        activeIncidentNamespace: String,
        incomingBytes: Long,
    ): Int {
        val capacity = receiptCapacityLocked(db)
        // Nothing is deleted when the row already fits.
        if (capacity.canFit(incomingBytes)) return 0
        // The same capacity object is passed to both tiers, so the second tier starts from the
        // estimate the first tier left behind.
        var removed = deleteReceiptTierLocked(
            db, capacity, incomingBytes, "incident_namespace != ?",
            arrayOf(activeIncidentNamespace),
        )
        // Re-checks the shared estimate, which deleteReceiptTierLocked lowers as it picks rows.
        if (!capacity.canFit(incomingBytes)) {
            removed += deleteReceiptTierLocked(
                db, capacity, incomingBytes, "incident_namespace = ?",
                arrayOf(activeIncidentNamespace),
            )
        }
        return removed
    }

    /**
     * Picks rows matching whereClause in eviction order until the estimate says the incoming row
     * fits, then deletes them; capacity is changed in place.
     */
    private fun deleteReceiptTierLocked(
        db: SQLiteDatabase,
        capacity: ReceiptCapacity,
        incomingBytes: Long,
        whereClause: String,
        whereArgs: Array<String>,
    ): Int {
        // Also lets a second tier call return at once when the first was enough.
        if (capacity.canFit(incomingBytes)) return 0
        val candidates = mutableListOf<ReceiptCandidate>()
        // Receipts without a payload hash go first, then the earliest retention deadline, then the
        // oldest timestamp, with namespace and key as tie-breakers.
        db.rawQuery("""
            SELECT rowid, incident_namespace, dedup_key,
                   LENGTH(CAST(incident_namespace AS BLOB)) +
                   LENGTH(CAST(dedup_key AS BLOB)) +
                   LENGTH(CAST(original_message_id AS BLOB)) +
                   LENGTH(CAST(reporter_id AS BLOB)) +
                   LENGTH(CAST(reporter_name AS BLOB)) +
                   LENGTH(CAST(COALESCE(payload_hash, '') AS BLOB)) +
                   LENGTH(CAST(COALESCE(issuer_id, '') AS BLOB)) + 64
            FROM receipts WHERE $whereClause
            ORDER BY CASE WHEN payload_hash IS NULL THEN 0 ELSE 1 END,
                     retain_until ASC, timestamp ASC, incident_namespace ASC, dedup_key ASC
            """.trimIndent(), whereArgs).use { cursor ->
            while (cursor.moveToNext() && !capacity.canFit(incomingBytes)) {
                // Column 3 is the same size estimate as receiptStoredBytes, so the subtracted
                // bytes match what was counted.
                val candidate = ReceiptCandidate(cursor.getLong(0), cursor.getLong(3))
                candidates += candidate
                // Byte estimates are floored at zero so a mismatch between estimates cannot make
                // the total negative.
                capacity.count -= 1
                capacity.bytes = (capacity.bytes - candidate.storedBytes).coerceAtLeast(0)
            }
        }
        deleteReceiptRowsLocked(db, candidates)
        return candidates.size
    }

    /**
     * Deletes receipts whose retention deadline has passed, 400 at a time, until a query finds
     * none, and returns the total removed.
     */
    private fun pruneReceiptsLocked(db: SQLiteDatabase, nowMillis: Long): Int {
        var total = 0
        while (true) {
            // Each pass re-queries from the top because the previous batch was just deleted.
            val expired = db.rawQuery("""
                SELECT rowid, incident_namespace, dedup_key FROM receipts
                WHERE retain_until < ?
                ORDER BY retain_until ASC, timestamp ASC, incident_namespace ASC, dedup_key ASC
                LIMIT $DELETE_BATCH_SIZE
                """.trimIndent(), arrayOf(nowMillis.toString()))
                .use { cursor -> cursor.mapRows { ReceiptCandidate(it.getLong(0), 0) } }
            // Sizes are recorded as 0 because expiry deletion does not adjust any capacity
            // estimate.
            if (expired.isEmpty()) return total
            deleteReceiptRowsLocked(db, expired)
            total += expired.size
        }
    }

    /**
     * Brings the whole receipts table back to at most 32,768 rows and 8 MiB, evicting in the same
     * order as deleteReceiptTierLocked regardless of namespace.
     */
    private fun trimReceiptsGloballyLocked(db: SQLiteDatabase): Int {
        val capacity = receiptCapacityLocked(db)
        // withinLimit allows reaching the limits exactly, unlike canFit, which reserves room for
        // one more row.
        if (capacity.withinLimit()) return 0
        val candidates = mutableListOf<ReceiptCandidate>()
        // Same order and size expression as the tiered eviction, but over every namespace at once.
        db.rawQuery("""
            SELECT rowid, incident_namespace, dedup_key,
                   LENGTH(CAST(incident_namespace AS BLOB)) +
                   LENGTH(CAST(dedup_key AS BLOB)) +
                   LENGTH(CAST(original_message_id AS BLOB)) +
                   LENGTH(CAST(reporter_id AS BLOB)) +
                   LENGTH(CAST(reporter_name AS BLOB)) +
                   LENGTH(CAST(COALESCE(payload_hash, '') AS BLOB)) +
                   LENGTH(CAST(COALESCE(issuer_id, '') AS BLOB)) + 64
            FROM receipts
            ORDER BY CASE WHEN payload_hash IS NULL THEN 0 ELSE 1 END,
                     retain_until ASC, timestamp ASC, incident_namespace ASC, dedup_key ASC
        """.trimIndent(), null).use { cursor ->
            while (cursor.moveToNext() && !capacity.withinLimit()) {
                val candidate = ReceiptCandidate(cursor.getLong(0), cursor.getLong(3))
                candidates += candidate
                capacity.count -= 1
                capacity.bytes = (capacity.bytes - candidate.storedBytes).coerceAtLeast(0)
            }
        }
        deleteReceiptRowsLocked(db, candidates)
        return candidates.size
    }

    private fun deleteReceiptRowsLocked(
        db: SQLiteDatabase,
        candidates: List<ReceiptCandidate>,
    ) {
        // Batches of 400 keep the number of bound arguments in each DELETE bounded.
        candidates.chunked(DELETE_BATCH_SIZE).forEach { batch ->
            val placeholders = batch.joinToString { "?" }
            db.delete(
                "receipts",
                "rowid IN ($placeholders)",
                batch.map { it.rowId.toString() }.toTypedArray(),
            )
        }
    }

    /** Records when a bundle was last offered to a peer. */
    suspend fun recordTransferOffer(
        bundleId: UUID,
        peerId: String,
        nowMillis: Long,
    ): Unit = ioLocked {
        // REPLACE keeps only the newest offer time per bundle and peer; sendCandidates and
        // hasRecentTransferOffer read it.
        writableDatabase.insertWithOnConflict(
            "offered_ledger",
            null,
            ContentValues().apply {
                put("bundle_id", bundleId.toString())
                put("peer_id", peerId)
                put("last_offered_at", nowMillis)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * True when this bundle was offered to this peer at or after sinceMillis; the bound is
     * inclusive.
     */
    suspend fun hasRecentTransferOffer(
        bundleId: UUID,
        peerId: String,
        sinceMillis: Long,
    ): Boolean = ioLocked {
        readableDatabase.rawQuery(
            """
            SELECT 1 FROM offered_ledger
            WHERE bundle_id = ? AND peer_id = ? AND last_offered_at >= ? LIMIT 1
            """.trimIndent(),
            arrayOf(bundleId.toString(), peerId, sinceMillis.toString()),
        ).use { cursor -> cursor.moveToFirst() }
    }

    /**
     * Writes the state ordinal and update time; returns false and emits nothing when no bundle has
     * that id.
     */
    suspend fun updateBundleState(
        bundleId: UUID,
        state: BundleState,
        nowMillis: Long,
    ): Boolean = ioLocked {
        val changed = writableDatabase.update(
            "bundles",
            ContentValues().apply {
                // Stored as an ordinal, so the order of BundleState entries is part of the schema.
                put("state", state.ordinal)
                put("updated_at", nowMillis)
            },
            "id = ?",
            arrayOf(bundleId.toString()),
        ) > 0
        // updated_at also drives reclaim order, so a state change moves the bundle later in the
        // eviction queue.
        if (changed) {
            mutableChanges.tryEmit(StoreChange.Bundles)
        }
        changed
    }

    /**
     * Checks a receipt against the stored receipts for the same message, and on acceptance stores
     * it if it fits the receipt quota. All steps share one transaction so the check and the insert
     * see the same rows.
     */
    suspend fun recordReceipt(
        incidentNamespace: String,
        receipt: DeliveryReceipt,
        nowMillis: Long,
    ): ReceiptRecordResult = ioLocked {
        require(incidentNamespace.isNotBlank())
        val db = writableDatabase
        // Computed before the transaction so the capacity checks compare like with like against
        // the SQL estimate.
        val rowBytes = receiptStoredBytes(incidentNamespace, receipt)
        var changed = false
        // Only stays this value when the policy accepts but the row cannot be made to fit.
        var result = ReceiptRecordResult.REJECTED_CAPACITY
        db.beginTransaction()
        try {
            // The policy sees every stored receipt for this message in the order
            // readReceiptsForLocked returns them.
            val existing = readReceiptsForLocked(
                db, incidentNamespace, receipt.originalMessageId,
            )
            // Duplicate, conflict and regression answers skip all writes but still commit the
            // empty transaction.
            result = when (ReceiptEvidencePolicy.inspect(existing, receipt)) {
                ReceiptEvidenceDecision.DUPLICATE -> ReceiptRecordResult.DUPLICATE
                ReceiptEvidenceDecision.CONFLICT -> ReceiptRecordResult.REJECTED_CONFLICT
                ReceiptEvidenceDecision.REGRESSION -> ReceiptRecordResult.REJECTED_REGRESSION
                ReceiptEvidenceDecision.ACCEPT -> {
                    // Expired receipts are removed before measuring, so they never force eviction
                    // of live ones.
                    pruneReceiptsLocked(db, nowMillis).also { changed = it > 0 }
                    // A single row larger than the whole 8 MiB budget is rejected without evicting
                    // anything.
                    if (rowBytes <= MAX_RECEIPT_BYTES) {
                        changed = ensureReceiptCapacityLocked(
                            db, incidentNamespace, rowBytes,
                        ) > 0 || changed
                    }
                    // Re-measures after eviction; if the limits still cannot hold one more row,
                    // nothing is inserted.
                    if (rowBytes > MAX_RECEIPT_BYTES ||
                        !receiptCapacityLocked(db).canFit(rowBytes)
                    ) {
                        ReceiptRecordResult.REJECTED_CAPACITY
                    } else {
                        // IGNORE turns a second receipt with the same namespace and dedup key into
                        // -1, reported as DUPLICATE.
                        val inserted = db.insertWithOnConflict(
                            "receipts",
                            null,
                            ContentValues().apply {
                                put("incident_namespace", incidentNamespace)
                                put("dedup_key", receipt.deduplicationKey)
                                put(
                                    "original_message_id",
                                    receipt.originalMessageId.toString(),
                                )
                                put("original_mode", receipt.originalMode.wireCode)
                                put("stage", receipt.stage.wireCode)
                                put("reporter_id", receipt.reporterId.value)
                                put("reporter_name", receipt.reporterName)
                                put("timestamp", receipt.timestampMillis)
                                put("inserted_at", nowMillis)
                                // Retention runs 30 days from the later of the receipt time and
                                // now, so a receipt dated in the past is still kept 30 days after
                                // arrival.
                                put(
                                    "retain_until",
                                    safeRetentionDeadline(
                                        maxOf(receipt.timestampMillis, nowMillis),
                                    ),
                                )
                                // A missing payload hash is stored as NULL, which puts the row
                                // first in eviction order.
                                receipt.payloadHash?.let { put("payload_hash", it) }
                                    ?: putNull("payload_hash")
                                put("issuer_id", receipt.issuerId.value)
                                put("issuer_sequence", receipt.issuerSequence)
                                put("objective", receipt.objective.wireCode)
                            },
                            SQLiteDatabase.CONFLICT_IGNORE,
                        ) != -1L
                        // Prune or eviction alone also counts as a change, so observers re-read
                        // receipts after deletions too.
                        changed = inserted || changed
                        if (inserted) ReceiptRecordResult.INSERTED else ReceiptRecordResult.DUPLICATE
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        if (changed) mutableChanges.tryEmit(StoreChange.Receipts)
        result
    }

    /**
     * Public read path: the same query recordReceipt uses, taken under the store lock.
     */
    suspend fun receiptsFor(
        incidentNamespace: String,
        messageId: UUID,
    ): List<DeliveryReceipt> = ioLocked {
        readReceiptsForLocked(readableDatabase, incidentNamespace, messageId)
    }

    /**
     * Rebuilds receipts for one message ordered by issuer sequence, then timestamp, then dedup
     * key.
     */
    private fun readReceiptsForLocked(
        db: SQLiteDatabase,
        incidentNamespace: String,
        messageId: UUID,
    ): List<DeliveryReceipt> =
        db.rawQuery("""
            SELECT original_mode, stage, reporter_id, reporter_name, timestamp,
                   payload_hash, issuer_id, issuer_sequence, objective
            FROM receipts
            WHERE incident_namespace = ? AND original_message_id = ?
            ORDER BY issuer_sequence ASC, timestamp ASC, dedup_key ASC
            """.trimIndent(), arrayOf(incidentNamespace, messageId.toString())).use { cursor ->
            cursor.mapRows { row ->
                val mode = ChatMode.fromWireCode(row.getInt(0))
                val stage = AckStage.fromWireCode(row.getInt(1))
                val reporter = NodeId(row.getString(2))
                // A null issuer_id falls back to the reporter as issuer, and the message id comes
                // from the argument rather than the row.
                DeliveryReceipt(messageId, mode, stage, reporter, row.getString(3),
                    row.getLong(4), row.stringOrNull(5),
                    row.stringOrNull(6)?.let(::NodeId) ?: reporter, row.getLong(7),
                    if (row.isNull(8)) {
                        // Rows without an objective get one derived from their stage and mode
                        // through ReceiptObjective.legacyFor.
                        ReceiptObjective.legacyFor(stage, mode)
                    } else {
                        ReceiptObjective.fromWireCode(row.getInt(8))
                    })
            }
        }

    /**
     * Atomically records a tombstone and deletes the stored bundle when the
     * terminal receipt's payload hash matches the bundle's frame hash.
     */
    suspend fun retireBundleForTerminalReceipt(
        bundleId: UUID,
        expectedPayloadHash: ByteArray,
        receipt: DeliveryReceipt,
        nowMillis: Long,
    ): Boolean = ioLocked {
        // Preconditions throw before any write: the hash must be a SHA-256 size, the receipt must
        // concern this bundle, be terminal evidence and carry the hash as lowercase hex.
        require(expectedPayloadHash.size == StoredBundle.SHA256_BYTES)
        require(receipt.originalMessageId == bundleId)
        require(receipt.isTerminalEvidence)
        // Receipts carry the payload hash as lowercase hex text while bundles store raw bytes;
        // toLowerHex bridges the two.
        require(receipt.payloadHash == expectedPayloadHash.toLowerHex())
        val db = writableDatabase
        var removed = false
        db.beginTransaction()
        try {
            // When no bundle has this id, the transaction is committed empty and false is
            // returned; no tombstone is written.
            val existing = db.rawQuery(
                "SELECT frame_hash, expires_at FROM bundles WHERE id = ? LIMIT 1",
                arrayOf(bundleId.toString()),
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    Pair(cursor.getBlob(0), cursor.getLong(1))
                } else {
                    null
                }
            } ?: return@ioLocked false.also { db.setTransactionSuccessful() }
            // A mismatching frame hash leaves the bundle in place and returns false.
            if (!MessageDigest.isEqual(existing.first, expectedPayloadHash)) {
                return@ioLocked false.also { db.setTransactionSuccessful() }
            }
            // REPLACE overwrites any earlier tombstone for this id, such as one written by
            // eviction, with the terminal stage and objective.
            db.insertWithOnConflict(
                "tombstones",
                null,
                ContentValues().apply {
                    put("bundle_id", bundleId.toString())
                    put("payload_hash", expectedPayloadHash)
                    put("terminal_stage", receipt.stage.wireCode)
                    put("objective", receipt.objective.wireCode)
                    // The tombstone outlives the latest of the bundle's expiry, 30 days from now
                    // and 30 days from the receipt time, so putBundle keeps refusing resends of
                    // this bundle.
                    put(
                        "retain_until",
                        maxOf(
                            existing.second,
                            maxOf(
                                safeTombstoneDeadline(nowMillis),
                                safeRetentionDeadline(receipt.timestampMillis),
                            ),
                        ),
                    )
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // The cascade removes the bundle's ledger rows in the same transaction.
            removed = db.delete("bundles", "id = ?", arrayOf(bundleId.toString())) > 0
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        if (removed) mutableChanges.tryEmit(StoreChange.Bundles)
        removed
    }

    /**
     * Reads the stored row, combines it with the observation through mergeNodeObservation and
     * writes the result back with REPLACE, emitting a Nodes change each time.
     */
    suspend fun upsertNode(observation: NodeObservation): Unit = ioLocked {
        val current = readableDatabase.rawQuery("""
            SELECT node_id, display_name, evidence, last_direct_seen, last_reported,
                   report_expires, via_node_id, hop_count, signal_dbm, capabilities_json,
                   direct_linked
            FROM nodes WHERE incident_namespace = ? AND node_id = ?
            """.trimIndent(),
            arrayOf(observation.incidentNamespace, observation.nodeId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readNodeObservation(observation.incidentNamespace) else null }
        // When no row exists yet, the merge receives null as the current value.
        val merged = mergeNodeObservation(current, observation)
        val directSeen = merged.lastDirectSeenMillis
        val via = merged.viaNodeId
        val hops = merged.hopCount
        val signal = merged.signalDbm
        // Each nullable field is written explicitly as NULL so REPLACE clears values the merge
        // dropped.
        writableDatabase.insertWithOnConflict(
            "nodes",
            null,
            ContentValues().apply {
                put("incident_namespace", merged.incidentNamespace)
                put("node_id", merged.nodeId)
                put("display_name", merged.displayName)
                put("evidence", merged.evidence.ordinal)
                if (directSeen == null) putNull("last_direct_seen") else put("last_direct_seen", directSeen)
                put("last_reported", merged.lastReportedMillis)
                put("report_expires", merged.reportExpiresMillis)
                if (via == null) putNull("via_node_id") else put("via_node_id", via)
                if (hops == null) putNull("hop_count") else put("hop_count", hops)
                if (signal == null) putNull("signal_dbm") else put("signal_dbm", signal)
                put("capabilities_json", merged.capabilitiesJson)
                put("direct_linked", if (merged.directLinked) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // Emitted on every call, whether or not the merged row differs from the stored one.
        mutableChanges.tryEmit(StoreChange.Nodes)
    }

    /** Clears the direct-link flag of a linked peer; its evidence is left as stored. */
    suspend fun markLinkRecovering(incidentNamespace: String, peerId: String): Unit = ioLocked {
        // Only rows still marked linked are touched; an unknown or already unlinked peer is a
        // no-op.
        writableDatabase.update(
            "nodes",
            ContentValues().apply { put("direct_linked", 0) },
            "incident_namespace = ? AND node_id = ? AND direct_linked = 1",
            arrayOf(incidentNamespace, peerId),
        )
        // The Nodes change is emitted even when no row was updated.
        mutableChanges.tryEmit(StoreChange.Nodes)
    }

    /**
     * Unlinks one peer whatever its current flag, downgrading its evidence to DIRECT_PREVIOUS and
     * stamping last_reported with now; a peer with no row is unaffected.
     */
    suspend fun markLinkOffline(
        incidentNamespace: String,
        peerId: String,
        nowMillis: Long,
    ): Unit = ioLocked {
        writableDatabase.update(
            "nodes",
            ContentValues().apply {
                put("direct_linked", 0)
                put("evidence", NodeEvidence.DIRECT_PREVIOUS.ordinal)
                put("last_reported", nowMillis)
            },
            "incident_namespace = ? AND node_id = ?",
            arrayOf(incidentNamespace, peerId),
        )
        mutableChanges.tryEmit(StoreChange.Nodes)
    }

    /**
     * Same downgrade as markLinkOffline, applied to every peer of the namespace that is currently
     * linked.
     */
    suspend fun markAllLinksOffline(incidentNamespace: String, nowMillis: Long): Unit = ioLocked {
        writableDatabase.update(
            "nodes",
            ContentValues().apply {
                put("direct_linked", 0)
                put("evidence", NodeEvidence.DIRECT_PREVIOUS.ordinal)
                put("last_reported", nowMillis)
            },
            "incident_namespace = ? AND direct_linked = 1",
            arrayOf(incidentNamespace),
        )
        mutableChanges.tryEmit(StoreChange.Nodes)
    }

    /**
     * Lists every node of the namespace; readNodeObservation turns linked rows into DIRECT_ACTIVE
     * evidence.
     */
    suspend fun nodes(incidentNamespace: String, nowMillis: Long): List<NodeObservation> = ioLocked {
        val db = readableDatabase
        // Sorting uses the stored evidence ordinal, not the DIRECT_ACTIVE value substituted on
        // read.
        db.rawQuery("""
            SELECT node_id, display_name, evidence, last_direct_seen, last_reported,
                   report_expires, via_node_id, hop_count, signal_dbm, capabilities_json,
                   direct_linked
            FROM nodes WHERE incident_namespace = ?
            ORDER BY direct_linked DESC, evidence ASC, last_reported DESC
            """.trimIndent(), arrayOf(incidentNamespace))
            .use { cursor -> cursor.mapRows { it.readNodeObservation(incidentNamespace) } }
    }

    /**
     * Returns the newest bundles of one mode, clamped to 1 to 250 rows, in oldest-first order.
     */
    suspend fun recentBundles(
        incidentNamespace: String,
        mode: ChatMode,
        limit: Int = 100,
    ): List<StoredBundle> = ioLocked {
        val db = readableDatabase
        // Expired and retired-state bundles are not filtered out here, unlike the sending queries.
        db.rawQuery("""
            SELECT ${BUNDLE_COLUMNS.joinToString()} FROM bundles
            WHERE incident_namespace = ? AND chat_mode = ?
            ORDER BY created_at DESC LIMIT ?
            """.trimIndent(),
            arrayOf(incidentNamespace, mode.wireCode.toString(), limit.coerceIn(1, 250).toString()),
        ).use { cursor -> cursor.mapRows { it.readBundle() }.asReversed() }
    }

    /**
     * Lists unexpired bundles for the server target whose state is none of the five named states,
     * highest priority first and oldest first within a priority.
     */
    suspend fun gatewayOutboundBundles(
        incidentNamespace: String,
        nowMillis: Long,
        limit: Int,
    ): List<StoredBundle> = ioLocked {
        // mode and target are checked separately, so a bundle needs both the SERVER mode and the
        // SERVER target type.
        readableDatabase.rawQuery("""
            SELECT ${BUNDLE_COLUMNS.joinToString()} FROM bundles
            WHERE incident_namespace = ?
              AND chat_mode = ?
              AND target_type = ?
              AND expires_at >= ?
              AND state NOT IN (?, ?, ?, ?, ?)
            ORDER BY priority DESC, created_at ASC, id ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(
                incidentNamespace,
                ChatMode.SERVER.wireCode.toString(),
                TargetType.SERVER.ordinal.toString(),
                nowMillis.toString(),
                BundleState.GATEWAY_ACCEPTED.ordinal.toString(),
                BundleState.GATEWAY_DELIVERED.ordinal.toString(),
                BundleState.READ.ordinal.toString(),
                BundleState.EXPIRED.ordinal.toString(),
                BundleState.FAILED.ordinal.toString(),
                limit.coerceIn(1, 250).toString(),
            ),
        ).use { cursor -> cursor.mapRows { it.readBundle() } }
    }

    /**
     * Reads the full row for one id, or null when it is absent.
     */
    suspend fun bundle(bundleId: UUID): StoredBundle? = ioLocked {
        readableDatabase.rawQuery(
            "SELECT ${BUNDLE_COLUMNS.joinToString()} FROM bundles WHERE id = ?",
            arrayOf(bundleId.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.readBundle() else null }
    }

    /**
     * Counts unexpired bundles in the three queued or stored states only.
     */
    suspend fun queueCount(incidentNamespace: String, nowMillis: Long): Int = ioLocked {
        val db = readableDatabase
        db.rawQuery("""
            SELECT COUNT(*) FROM bundles
            WHERE incident_namespace = ? AND expires_at >= ? AND state IN (?, ?, ?)
            """.trimIndent(),
            arrayOf(
                incidentNamespace,
                nowMillis.toString(),
                BundleState.QUEUED.ordinal.toString(),
                BundleState.RELAY_STORED.ordinal.toString(),
                BundleState.DESTINATION_STORED.ordinal.toString(),
            ),
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
    }

    /**
     * Runs all pruning in one transaction: expired bundles, expired and excess receipts, old
     * ledger entries and lapsed tombstones.
     */
    suspend fun maintenance(nowMillis: Long): Unit = ioLocked {
        val db = writableDatabase
        db.beginTransaction()
        var receiptsChanged = false
        try {
            // Expired bundles get tombstones first, and their deletion cascades their ledger rows.
            pruneLocked(db, nowMillis)
            receiptsChanged = pruneReceiptsLocked(db, nowMillis) > 0
            receiptsChanged = trimReceiptsGloballyLocked(db) > 0 || receiptsChanged
            // Ledger rows older than 14 days go; sent and offered entries use separate but equal
            // retention constants.
            db.delete("sent_ledger", "last_sent_at < ?", arrayOf((nowMillis - LEDGER_RETENTION).toString()))
            db.delete("offered_ledger", "last_offered_at < ?", arrayOf((nowMillis - OFFER_LEDGER_RETENTION).toString()))
            // Runs after pruneLocked, so tombstones written just now are not affected; those carry
            // deadlines at least 30 days out.
            db.delete("tombstones", "retain_until < ?", arrayOf(nowMillis.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Bundles is emitted on every run even if nothing was deleted; Receipts only when receipt
        // rows were removed.
        mutableChanges.tryEmit(StoreChange.Bundles)
        if (receiptsChanged) mutableChanges.tryEmit(StoreChange.Receipts)
    }

    /**
     * Frees room for an incoming bundle, returning how many bundles were deleted. Expired bundles
     * always go first; eviction only happens when the store is still full.
     */
    private fun reclaimForInsertLocked(
        db: SQLiteDatabase,
        incoming: StoredBundle,
        nowMillis: Long,
    ): Int {
        // Expired bundles are deleted with tombstones before any live bundle is considered.
        var reclaimed = pruneLocked(db, nowMillis)
        // Lapsed tombstones are cleared here as well, so the check that follows in putBundle only
        // sees live ones.
        db.delete("tombstones", "retain_until < ?", arrayOf(nowMillis.toString()))
        // A frame larger than the 64 MiB total can never fit, so live bundles are not evicted for
        // it.
        if (incoming.encryptedFrame.size > MAX_ACTIVE_BYTES ||
            hasCapacityForLocked(db, incoming.encryptedFrame.size)
        ) {
            return reclaimed
        }
        // Counts and bytes are measured once and then decremented in memory as candidates are
        // picked.
        val snapshot = CapacitySnapshot(
            count = activeBundleCountLocked(db),
            bytes = activeBytesLocked(db),
        )
        val reclaimableStates = StoreRetentionPolicy.safelyReclaimableOrdinals
        val placeholders = reclaimableStates.joinToString { "?" }
        val stateArgs = reclaimableStates.map(Int::toString).toTypedArray()

        // Tier one evicts from other namespaces: rows in safely reclaimable states first, then
        // least recently updated. The CASE placeholders sit in ORDER BY, so their arguments are
        // passed as orderArgs after the WHERE argument.
        reclaimed += reclaimTierLocked(
            db, snapshot, incoming.encryptedFrame.size, nowMillis,
            whereClause = "incident_namespace != ?",
            whereArgs = arrayOf(incoming.incidentNamespace),
            orderBy = "CASE WHEN state IN ($placeholders) THEN 0 ELSE 1 END, updated_at ASC, created_at ASC, id ASC",
            orderArgs = stateArgs,
        )
        // The shared snapshot tells whether the first tier freed enough.
        if (!snapshot.canFit(incoming.encryptedFrame.size)) {
            // Within the incoming bundle's own namespace only reclaimable states are eligible;
            // other states are never evicted for an insert.
            reclaimed += reclaimTierLocked(
                db, snapshot, incoming.encryptedFrame.size, nowMillis,
                whereClause = "incident_namespace = ? AND state IN ($placeholders)",
                whereArgs = arrayOf(incoming.incidentNamespace) + stateArgs,
                orderBy = "updated_at ASC, created_at ASC, id ASC",
            )
        }
        return reclaimed
    }

    /**
     * Selects rows matching whereClause in orderBy order until the snapshot can hold incomingBytes
     * more, then tombstones and deletes them. The snapshot is updated in place for the caller.
     */
    private fun reclaimTierLocked(
        db: SQLiteDatabase,
        snapshot: CapacitySnapshot,
        incomingBytes: Int,
        nowMillis: Long,
        whereClause: String,
        whereArgs: Array<String>,
        orderBy: String,
        orderArgs: Array<String> = emptyArray(),
    ): Int {
        // Returns early when an earlier tier already made room.
        if (snapshot.canFit(incomingBytes)) return 0
        val candidates = mutableListOf<ReclaimCandidate>()
        // orderArgs follow whereArgs because placeholders bind in the order they appear in the SQL
        // text.
        db.rawQuery("""
            SELECT id, LENGTH(encrypted_frame), expires_at, frame_hash FROM bundles
            WHERE $whereClause
            ORDER BY $orderBy
            """.trimIndent(), whereArgs + orderArgs)
            .use { cursor ->
                while (cursor.moveToNext() && !snapshot.canFit(incomingBytes)) {
                    val candidate = ReclaimCandidate(
                        id = cursor.getString(0),
                        frameBytes = cursor.getLong(1),
                        expiresAtMillis = cursor.getLong(2),
                        frameHash = cursor.getBlob(3),
                    )
                    candidates += candidate
                    // Example: snapshot 8,000 rows and 60 MiB with a 5 MiB frame; picking one 2
                    // MiB row gives 7,999 and 58 MiB, which fits, so selection stops.
                    snapshot.count -= 1
                    snapshot.bytes = (snapshot.bytes - candidate.frameBytes).coerceAtLeast(0)
                }
            }
        deleteBundlesLocked(db, candidates, nowMillis)
        return candidates.size
    }

    /**
     * Deletes every bundle whose expiry is before now in batches of 400, each leaving a tombstone,
     * and returns the total.
     */
    private fun pruneLocked(db: SQLiteDatabase, nowMillis: Long): Int {
        var total = 0
        while (true) {
            // Each pass reads the next oldest expired batch; the loop ends when a pass finds none.
            val expired = db.rawQuery("""
                SELECT id, LENGTH(encrypted_frame), expires_at, frame_hash FROM bundles
                WHERE expires_at < ?
                ORDER BY expires_at ASC, created_at ASC, id ASC
                LIMIT $DELETE_BATCH_SIZE
                """.trimIndent(), arrayOf(nowMillis.toString()))
                .use { cursor -> cursor.mapRows {
                    ReclaimCandidate(
                        id = it.getString(0),
                        frameBytes = it.getLong(1),
                        expiresAtMillis = it.getLong(2),
                        frameHash = it.getBlob(3),
                    )
                } }
            if (expired.isEmpty()) return total
            deleteBundlesLocked(db, expired, nowMillis)
            total += expired.size
        }
    }

    /**
     * Carries what deleteBundlesLocked needs to write a tombstone: the frame hash and expiry, plus
     * the size used by reclaim accounting.
     */
    private data class ReclaimCandidate(
        val id: String,
        val frameBytes: Long,
        val expiresAtMillis: Long,
        val frameHash: ByteArray,
    )
    /**
     * storedBytes is the SQL size estimate; expiry pruning leaves it at 0.
     */
    private data class ReceiptCandidate(val rowId: Long, val storedBytes: Long)

    /**
     * Mutable so the eviction loops can subtract picked rows from the running estimate.
     */
    private data class ReceiptCapacity(var count: Int, var bytes: Long) {
        /**
         * Room for one more row: at most 32,767 existing rows, and the bytes after adding
         * incomingBytes at most 8 MiB.
         */
        fun canFit(incomingBytes: Long): Boolean =
            count + 1 <= MAX_RECEIPT_ROWS && bytes + incomingBytes <= MAX_RECEIPT_BYTES

        /**
         * Used by global trimming, where being exactly at the limits is acceptable.
         */
        fun withinLimit(): Boolean =
            count <= MAX_RECEIPT_ROWS && bytes <= MAX_RECEIPT_BYTES
    }

    /**
     * The bundle counterpart of ReceiptCapacity, measured in frame bytes only.
     */
    private data class CapacitySnapshot(var count: Int, var bytes: Long) {
        /**
         * Example: 7,999 rows with 60 MiB stored can take a 4 MiB frame (64 MiB exactly) but not
         * one of 4 MiB plus one byte.
         */
        fun canFit(incomingBytes: Int): Boolean =
            count < MAX_ACTIVE_BUNDLES && bytes + incomingBytes <= MAX_ACTIVE_BYTES
    }

    /**
     * Writes a tombstone for every candidate before deleting the rows, all within the caller's
     * transaction.
     */
    private fun deleteBundlesLocked(db: SQLiteDatabase, candidates: List<ReclaimCandidate>, nowMillis: Long) {
        if (candidates.isEmpty()) return
        for (candidate in candidates) {
            // REPLACE overwrites any earlier tombstone for the same id.
            db.insertWithOnConflict(
                "tombstones",
                null,
                ContentValues().apply {
                    put("bundle_id", candidate.id)
                    put("payload_hash", candidate.frameHash)
                    putNull("terminal_stage")
                    putNull("objective")
                    // The tombstone lasts until the later of the bundle's own expiry and 30 days
                    // from now.
                    put(
                        "retain_until",
                        maxOf(
                            candidate.expiresAtMillis,
                            safeTombstoneDeadline(nowMillis),
                        ),
                    )
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
        // Deletes in batches of 400 ids; sent and offered ledger rows go with them through the
        // cascade.
        candidates.chunked(DELETE_BATCH_SIZE).forEach { batch ->
            val placeholders = batch.joinToString { "?" }
            db.delete(
                "bundles",
                "id IN ($placeholders)",
                batch.map { it.id }.toTypedArray(),
            )
        }
    }

    /**
     * Maps a bundle to its insert row; the column names must match the bundles table and
     * BUNDLE_COLUMNS.
     */
    private fun StoredBundle.toValues(insertedAtMillis: Long): ContentValues =
        ContentValues().apply {
            put("id", id.toString())
            put("incident_namespace", incidentNamespace)
            put("sender_id", senderId)
            put("sender_name", senderName)
            // Target type, payload type and state are stored as ordinals, while mode and priority
            // use their wire codes; readBundle decodes each the same way.
            put("target_type", targetType.ordinal)
            put("target_value", targetValue)
            put("chat_mode", mode.wireCode)
            put("max_hops", maxHops)
            put("created_at", createdAtMillis)
            put("expires_at", expiresAtMillis)
            put("priority", priority.wireCode)
            put("payload_type", payloadType.ordinal)
            put("encrypted_frame", encryptedFrame)
            put("frame_hash", frameHash)
            put("hop_count", hopCount)
            put("local_origin", if (localOrigin) 1 else 0)
            // inserted_at comes from the argument, while updated_at is taken from the bundle as
            // given.
            put("state", state.ordinal)
            put("inserted_at", insertedAtMillis)
            put("updated_at", updatedAtMillis)
        }

    /**
     * Returns null when no unexpired tombstone exists for the bundle's id, otherwise the result
     * putBundle should report.
     */
    private fun liveTombstoneResultLocked(
        db: SQLiteDatabase,
        bundle: StoredBundle,
        nowMillis: Long,
    ): PutBundleResult? = db.rawQuery(
        "SELECT payload_hash FROM tombstones WHERE bundle_id = ? AND retain_until >= ? LIMIT 1",
        arrayOf(bundle.id.toString(), nowMillis.toString()),
    ).use { cursor ->
        when {
            !cursor.moveToFirst() -> null
            // A tombstone without a hash, or with one equal to the incoming frame hash, counts as
            // a duplicate; any other hash is a conflict.
            cursor.isNull(0) || MessageDigest.isEqual(cursor.getBlob(0), bundle.frameHash) ->
                PutBundleResult.DUPLICATE
            else -> PutBundleResult.CONFLICT
        }
    }

    /**
     * Adds the 30-day receipt retention without overflowing.
     */
    private fun safeRetentionDeadline(baseMillis: Long): Long =
        safeDeadline(baseMillis, RECEIPT_RETENTION)

    private fun safeTombstoneDeadline(baseMillis: Long): Long =
        safeDeadline(baseMillis, TOMBSTONE_RETENTION)

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping. Example: a base of Long.MAX_VALUE minus 10
     * gives Long.MAX_VALUE.
     */
    private fun safeDeadline(baseMillis: Long, retentionMillis: Long): Long =
        if (baseMillis <= Long.MAX_VALUE - retentionMillis) baseMillis + retentionMillis
        else Long.MAX_VALUE

    /**
     * Two lowercase digits per byte; the mask keeps negative bytes positive, so bytes 0x0A and
     * 0xFF give "0aff".
     */
    private fun ByteArray.toLowerHex(): String = buildString(size * 2) {
        for (value in this@toLowerHex) append("%02x".format(value.toInt() and 0xff))
    }

    /**
     * Measures the live table directly: fewer than 8,000 rows and the frame bytes plus the
     * incoming size within 64 MiB.
     */
    private fun hasCapacityForLocked(db: SQLiteDatabase, incomingBytes: Int): Boolean =
        activeBundleCountLocked(db) < MAX_ACTIVE_BUNDLES &&
            activeBytesLocked(db) + incomingBytes <= MAX_ACTIVE_BYTES

    /**
     * Counts every bundle row, whatever its state or expiry.
     */
    private fun activeBundleCountLocked(db: SQLiteDatabase): Int =
        db.rawQuery("SELECT COUNT(*) FROM bundles", null).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Sums frame lengths only; other columns do not count toward the byte quota. An empty table
     * gives 0.
     */
    private fun activeBytesLocked(db: SQLiteDatabase): Long =
        db.rawQuery(
            "SELECT COALESCE(SUM(LENGTH(encrypted_frame)), 0) FROM bundles",
            null,
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getLong(0)
        }

    /**
     * Column indexes follow the SELECT lists in upsertNode and nodes(); evidence is read as an
     * ordinal of NodeEvidence.
     */
    private fun Cursor.readNodeObservation(namespace: String): NodeObservation {
        val stored = NodeObservation(
            incidentNamespace = namespace,
            nodeId = getString(0),
            displayName = getString(1),
            evidence = NodeEvidence.entries[getInt(2)],
            lastDirectSeenMillis = longOrNull(3),
            lastReportedMillis = getLong(4),
            reportExpiresMillis = getLong(5),
            viaNodeId = stringOrNull(6),
            hopCount = intOrNull(7),
            signalDbm = intOrNull(8),
            capabilitiesJson = getString(9),
            directLinked = getInt(10) == 1,
        )
        // A linked peer is always reported as DIRECT_ACTIVE, whatever evidence is stored for it.
        return stored.copy(
            evidence = if (stored.directLinked) NodeEvidence.DIRECT_ACTIVE else stored.evidence,
        )
    }

    /**
     * Indexes follow BUNDLE_COLUMNS exactly, so adding or moving a column there requires updating
     * these positions.
     */
    internal fun Cursor.readBundle(): StoredBundle = StoredBundle(
        id = UUID.fromString(getString(0)),
        incidentNamespace = getString(1),
        senderId = getString(2),
        senderName = getString(3),
        targetType = TargetType.entries[getInt(4)],
        targetValue = getString(5),
        mode = ChatMode.fromWireCode(getInt(6)),
        maxHops = getInt(7),
        createdAtMillis = getLong(8),
        expiresAtMillis = getLong(9),
        priority = MessagePriority.fromWireCode(getInt(10)),
        payloadType = PayloadType.entries[getInt(11)],
        encryptedFrame = getBlob(12),
        frameHash = getBlob(13),
        hopCount = getInt(14),
        localOrigin = getInt(15) == 1,
        state = BundleState.entries[getInt(16)],
        updatedAtMillis = getLong(17),
    )

    /**
     * Moves the work to the IO dispatcher and then serializes it under the mutex; the block is not
     * suspending, so the lock is never held across a suspension point.
     */
    private suspend fun <T> ioLocked(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { block() }
    }

    /**
     * Iterates from the cursor's current position, so callers pass a freshly opened cursor.
     */
    private fun <T> Cursor.mapRows(mapper: (Cursor) -> T): List<T> {
        val values = mutableListOf<T>()
        while (moveToNext()) values += mapper(this)
        return values
    }

    /**
     * The nullable readers check isNull first, since the plain getters do not return null for NULL
     * columns.
     */
    private fun Cursor.longOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)
    private fun Cursor.intOrNull(index: Int): Int? = if (isNull(index)) null else getInt(index)
    private fun Cursor.stringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

    /**
     * Counts and byte limits here bound the bundle and receipt quotas; retention values are
     * milliseconds.
     */
    private companion object {
        const val DATABASE_NAME = "alvora-kotlin-v1.db"
        const val DATABASE_VERSION = 15
        const val MAX_ACTIVE_BUNDLES = 8_000
        // 64 MiB, or 67,108,864 bytes, of encrypted frames in total.
        const val MAX_ACTIVE_BYTES = 64L * 1024L * 1024L
        const val MAX_INVENTORY_IDS = 8192
        // A bundle sent or offered to a peer within the last 15 seconds is held back from that
        // peer.
        const val SEND_RETRY_COOLDOWN_MILLIS = 15_000L
        // 14 days as milliseconds: 14 × 86,400,000 = 1,209,600,000.
        const val OFFER_LEDGER_RETENTION = 14L * 24 * 60 * 60_000
        const val LEDGER_RETENTION = 14L * 24 * 60 * 60_000
        // 30 days: 2,592,000,000 milliseconds, the minimum lifetime of a tombstone counted from
        // when it is written.
        const val TOMBSTONE_RETENTION = 30L * 24 * 60 * 60_000
        const val DELETE_BATCH_SIZE = 400
        const val RECEIPT_RETENTION = 30L * 24 * 60 * 60_000
        // ReceiptCapacity.canFit therefore accepts a new row while fewer than 32,768 are stored.
        const val MAX_RECEIPT_ROWS = 32_768
        // 8 MiB, or 8,388,608 bytes, of estimated receipt storage.
        const val MAX_RECEIPT_BYTES = 8L * 1024L * 1024L
        const val RECEIPT_ROW_OVERHEAD_BYTES = 64L

        // One to 64 characters from lowercase letters, digits, underscore, dot and hyphen.
        val RUNTIME_CURSOR_KEY = Regex("[a-z0-9_.-]{1,64}")
        // Either "0" or a decimal of one to 19 digits with no leading zero.
        val RUNTIME_CURSOR_VALUE = Regex("""(?:0|[1-9][0-9]{0,18})""")

        // The shared SELECT list for full bundle rows; inserted_at is written but not read back.
        val BUNDLE_COLUMNS = listOf(
            "id", "incident_namespace", "sender_id", "sender_name", "target_type",
            "target_value", "chat_mode", "max_hops", "created_at", "expires_at",
            "priority", "payload_type", "encrypted_frame", "frame_hash", "hop_count",
            "local_origin", "state", "updated_at",
        )
    }
}
