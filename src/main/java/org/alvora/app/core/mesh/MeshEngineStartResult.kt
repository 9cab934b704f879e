/*
 * Closed set of mesh engine start outcomes; only a rejection carries a code and a detail.
 */
package org.alvora.app.core.mesh

sealed interface MeshEngineStartResult {
    data object Started : MeshEngineStartResult
    data object AlreadyRunning : MeshEngineStartResult
    data object Shutdown : MeshEngineStartResult
    data class Rejected(val code: String, val detail: String) : MeshEngineStartResult
}
