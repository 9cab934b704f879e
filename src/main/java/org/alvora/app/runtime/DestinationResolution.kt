/*
 * Pairs a looked-up node observation, possibly null, with an optional error message.
 */
package org.alvora.app.runtime

import org.alvora.app.core.store.NodeObservation

data class DestinationResolution(
    val node: NodeObservation?,
    val error: String? = null,
)
