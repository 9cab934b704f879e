/*
 * Names the four destinations an accepted inbound routing decision can carry.
 */
package org.alvora.app.core.mesh

enum class InboundDisposition {
    LOCAL_DESTINATION,
    BROADCAST,
    RELAY,
    GATEWAY,
}
