/*
 * Orders gateway commands by ascending sequence, so sequence 3 sorts before 7; equal sequences
 * return zero.
 */
package org.alvora.app.core.mesh

import java.util.Comparator

internal class GatewayCommandSequenceComparator :
  Comparator<GatewayCommand> {
  override fun compare(
    left: GatewayCommand,
    right: GatewayCommand,
  ): Int = compareValues(left.sequence, right.sequence)
}
