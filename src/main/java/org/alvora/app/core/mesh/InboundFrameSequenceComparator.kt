/*
 * Orders gateway inbound frames by ascending sequence, so 2 sorts before 5; equal sequences return
 * zero.
 */
package org.alvora.app.core.mesh

import java.util.Comparator

internal class InboundFrameSequenceComparator :
  Comparator<GatewayInboundFrame> {
  override fun compare(
    left: GatewayInboundFrame,
    right: GatewayInboundFrame,
  ): Int = compareValues(left.sequence, right.sequence)
}
