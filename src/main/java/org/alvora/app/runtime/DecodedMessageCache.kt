/*
 * Caches CachedDecode values by string key, evicting the least recently accessed entry past 256.
 */
package org.alvora.app.runtime

internal class DecodedMessageCache : LinkedHashMap<String, RuntimeUiRepository.CachedDecode>(
    256,
    0.75f,
    true,
) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, RuntimeUiRepository.CachedDecode>?): Boolean {
        return size > 256
    }
}
