/*
 * Chains a tie-breaker onto another bundle comparator: on a zero result the arguments are swapped,
 * so wire code 3 sorts before 1.
 */
package org.alvora.app.core.mesh

import java.util.Comparator

import org.alvora.app.core.store.StoredBundle

internal class InventoryThenByPriorityDescending(private val previous: Comparator<StoredBundle>) : Comparator<StoredBundle> {
    override fun compare(left: StoredBundle, right: StoredBundle): Int {
      val cmp = previous.compare(left, right)
      if (cmp != 0) return cmp
      return compareValues(right.priority.wireCode, left.priority.wireCode)
    }
  }
