/*
 * Pages through each namespace's items in turn, remembering the next start offset per namespace.
 * It keeps offsets for at most maxNamespaces namespaces.
 */
package org.alvora.app.core.store

class InventoryPager(
    private val maxNamespaces: Int = 32
) {
    init {
        require(maxNamespaces > 0)
    }

    // Access-ordered so the least recently paged namespace is evicted first.
    private val nextOffsets = object : LinkedHashMap<String, Int>(maxNamespaces, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean =
            size > maxNamespaces
    }

    fun nextOffset(namespace: String, itemCount: Int, pageSize: Int): Int {
        require(namespace.isNotBlank())
        require(itemCount >= 0)
        require(pageSize > 0)
        // A list that fits in one page always starts at 0, and any saved offset is reset.
        if (itemCount == 0 || itemCount <= pageSize) {
            nextOffsets[namespace] = 0
            return 0
        }

        // A saved offset outside the current item count, for example after items were removed,
        // restarts at 0.
        val offset = nextOffsets[namespace]?.takeIf { it in 0 until itemCount } ?: 0
        val next = offset + pageSize
        // Offsets wrap around: with 25 items and pageSize 10, successive calls return 0, 10, 20,
        // then 0 again.
        nextOffsets[namespace] = if (next < itemCount) next else 0
        return offset
    }
}
