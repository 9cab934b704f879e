package org.alvora.app.core.diagnostics

/**
 * One recorded diagnostic line; sequence grows by one per entry appended to its buffer.
 */
data class DiagnosticEntry(
    val sequence: Long,
    val timestampMillis: Long,
    val level: DiagnosticLevel,
    val category: String,
    val detail: String,
)
