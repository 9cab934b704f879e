/*
 * The single active item from beginNext. Its token must be passed back to complete or fail.
 */
package org.alvora.app.core.transport.lan

internal data class LegacyResolveWork<K>(
    val key: K,
    val generation: Long,
    val attempt: Int,
    val token: Long,
)
