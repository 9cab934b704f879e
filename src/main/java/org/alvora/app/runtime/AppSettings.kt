package org.alvora.app.runtime

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

class AppSettings(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Runs on every construction; both steps only write when there is something to change.
     */
    init {
        clearLegacyGatewayPreferences()
        ensureAutomaticContextMigration()
    }

    /**
     * Generated on first read and committed synchronously. If the write fails it throws instead of
     * returning an unsaved id. The lock stops two first reads on this instance from creating
     * different ids.
     */
    val nodeId: String
        get() = synchronized(this) {
            preferences.getString(KEY_NODE_ID, null)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also {
                    check(preferences.edit().putString(KEY_NODE_ID, it).commit()) {
                        "Unable to persist the node identity"
                    }
                }
        }

    val numericNodeId: String
        get() = NodeIdentityPolicy.numericDisplayId(nodeId)

    /**
     * Falls back to the normalized device model, then the default name. A blank stored value
     * counts as unset.
     */
    var displayName: String
        get() = preferences.getString(KEY_DISPLAY_NAME, null)?.takeIf { it.isNotBlank() }
            ?: Build.MODEL.takeIf { it.isNotBlank() }?.let(NodeIdentityPolicy::normalizeDisplayName)
            ?: DEFAULT_DISPLAY_NAME
        set(value) {
            updateDisplayName(value)
        }

    /**
     * Returns the normalized value, which may differ from the input.
     */
    fun updateDisplayName(value: String): String {
        val normalized = NodeIdentityPolicy.normalizeDisplayName(value)
        check(preferences.edit().putString(KEY_DISPLAY_NAME, normalized).commit()) {
            "Unable to persist the node name"
        }
        return normalized
    }

    var meshEnabled: Boolean
        get() = preferences.getBoolean(KEY_MESH_ENABLED, false)
        set(value) {
            check(preferences.edit().putBoolean(KEY_MESH_ENABLED, value).commit()) {
                "Unable to persist the Mesh activation state"
            }
        }

    /**
     * Written with apply, so unlike the other settings a failed write is not reported.
     */
    var selectedDirectNodeId: String?
        get() = preferences.getString(KEY_DIRECT_DESTINATION, null)?.takeIf { it.isNotBlank() }
        set(value) {
            preferences.edit().putNullableString(KEY_DIRECT_DESTINATION, value).apply()
        }

    var selectedPassiveNodeId: String?
        get() = preferences.getString(KEY_PASSIVE_DESTINATION, null)?.takeIf { it.isNotBlank() }
        set(value) {
            preferences.edit().putNullableString(KEY_PASSIVE_DESTINATION, value).apply()
        }

    /**
     * Clears the destinations and mesh activation once, then records the version. Returns true
     * only on the call that performed the migration.
     */
    fun ensureAutomaticContextMigration(): Boolean = synchronized(this) {
        if (preferences.getInt(KEY_CONTEXT_VERSION, 0) >= AUTOMATIC_CONTEXT_VERSION) {
            return false
        }
        check(
            preferences.edit()
                .remove(KEY_DIRECT_DESTINATION)
                .remove(KEY_PASSIVE_DESTINATION)
                .remove(KEY_MESH_ENABLED)
                .putInt(KEY_CONTEXT_VERSION, AUTOMATIC_CONTEXT_VERSION)
                .commit()
        ) {
            "Unable to activate the automatic mesh context"
        }
        true
    }

    private fun clearLegacyGatewayPreferences() = synchronized(this) {
        if (KEY_GATEWAY_ENABLED in preferences || KEY_GATEWAY_URL in preferences) {
            check(
                preferences.edit()
                    .remove(KEY_GATEWAY_ENABLED)
                    .remove(KEY_GATEWAY_URL)
                    .commit()
            ) {
                "Unable to remove legacy gateway preferences"
            }
        }
    }

    private fun SharedPreferences.Editor.putNullableString(
        key: String,
        value: String?,
    ): SharedPreferences.Editor {
        // Trimmed, and a null or whitespace-only value removes the key.
        val normalized = value?.trim()?.takeIf(String::isNotEmpty)
        return if (normalized == null) {
            remove(key)
        } else {
            putString(key, normalized)
        }
    }

    private companion object {
        const val PREFERENCES = "alvora-kotlin-settings"
        const val KEY_NODE_ID = "node-id"
        const val KEY_DISPLAY_NAME = "display-name"
        const val KEY_MESH_ENABLED = "mesh-enabled"
        const val KEY_GATEWAY_ENABLED = "gateway-enabled"
        const val KEY_GATEWAY_URL = "gateway-url"
        const val KEY_DIRECT_DESTINATION = "direct-destination"
        const val KEY_PASSIVE_DESTINATION = "passive-destination"
        const val KEY_CONTEXT_VERSION = "context-version"
        const val AUTOMATIC_CONTEXT_VERSION = 1
        const val DEFAULT_DISPLAY_NAME = "Android node"
    }
}
