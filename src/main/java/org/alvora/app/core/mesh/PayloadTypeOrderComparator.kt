/*
 * Sorts bundles by payload type: node announcements first, then receipts, then text; the when has
 * no else, so a new type fails to compile until ranked.
 */
package org.alvora.app.core.mesh

import java.util.Comparator

import org.alvora.app.core.model.PayloadType
import org.alvora.app.core.store.StoredBundle

internal class PayloadTypeOrderComparator :
  Comparator<StoredBundle> {
  override fun compare(
    left: StoredBundle,
    right: StoredBundle,
  ): Int =
    compareValues(left.payloadType.syncOrder(), right.payloadType.syncOrder())

  private fun PayloadType.syncOrder(): Int =
    when (this) {
      PayloadType.NODE_ANNOUNCEMENT -> 0
      PayloadType.RECEIPT -> 1
      PayloadType.TEXT -> 2
    }
}
