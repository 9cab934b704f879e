/*
 * Chains a tie-breaker onto another bundle comparator: only when that comparator returns zero are
 * bundles ordered by ascending creation time.
 */
package org.alvora.app.core.mesh

import java.util.Comparator

import org.alvora.app.core.store.StoredBundle

internal class InventoryThenByCreatedAt(private val previous: Comparator<StoredBundle>) : Comparator<StoredBundle> {
    override fun compare(left: StoredBundle, right: StoredBundle): Int {
      val cmp = previous.compare(left, right)
      if (cmp != 0) return cmp
      return compareValues(left.createdAtMillis, right.createdAtMillis)
    }
  }
