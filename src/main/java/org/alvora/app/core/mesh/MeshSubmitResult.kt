/*
 * Outcome of a submit: stored with its id and a duplicate flag, rejected with a reason, or
 * shutdown.
 */
package org.alvora.app.core.mesh

import java.util.UUID

sealed interface MeshSubmitResult {
    data class Stored(
        val messageId: UUID,
        val duplicate: Boolean
    ) : MeshSubmitResult

    data class Rejected(val reason: String) : MeshSubmitResult

    data object Shutdown : MeshSubmitResult
}
