/*
 * Keeps a bounded in-memory history of diagnostic messages and mirrors each one to Android logcat
 * under one tag. Every level method goes through record, which appends to the buffer before
 * logging; warning and error first fold an optional Throwable into the detail text.
 */
package org.alvora.app.runtime

import android.util.Log

import org.alvora.app.core.diagnostics.DiagnosticEntry
import org.alvora.app.core.diagnostics.DiagnosticLevel
import org.alvora.app.core.diagnostics.DiagnosticRingBuffer

object AlvoRaDiagnosticLog {
    private const val TAG = "AlvoRa"
    private const val CAPACITY = 256

    /**
     * Capacity 256 is passed to DiagnosticRingBuffer, which handles what happens once it is full.
     */
    private val history = DiagnosticRingBuffer(CAPACITY)

    fun debug(
        category: String,
        detail: String,
    ) {
        record(DiagnosticLevel.DEBUG, category, detail)
    }

    fun info(
        category: String,
        detail: String,
    ) {
        record(DiagnosticLevel.INFO, category, detail)
    }

    fun warning(
        category: String,
        detail: String,
        failure: Throwable? = null,
    ) {
        record(DiagnosticLevel.WARNING, category, detailWithFailure(detail, failure))
    }

    fun error(
        category: String,
        detail: String,
        failure: Throwable? = null,
    ) {
        record(DiagnosticLevel.ERROR, category, detailWithFailure(detail, failure))
    }

    fun snapshot(): List<DiagnosticEntry> = history.snapshot()

    /**
     * Gives one line per entry with tab-separated timestamp, level, category and detail; an empty
     * history yields an empty string.
     */
    fun snapshotText(): String =
        snapshot().joinToString("\n") { entry ->
            "${entry.timestampMillis}\t${entry.level}\t${entry.category}\t${entry.detail}"
        }

    private fun record(
        level: DiagnosticLevel,
        category: String,
        detail: String,
    ) {
        val entry = history.append(level = level, category = category, detail = detail)
        val priority =
            when (level) {
                DiagnosticLevel.DEBUG -> Log.DEBUG
                DiagnosticLevel.INFO -> Log.INFO
                DiagnosticLevel.WARNING -> Log.WARN
                DiagnosticLevel.ERROR -> Log.ERROR
            }

        // Any exception from Log.println is swallowed, so logging never fails the caller, and the
        // entry is already in history.
        runCatching {
            Log.println(priority, TAG, "${entry.timestampMillis}|${entry.category}|${entry.detail}")
        }
    }

    private fun detailWithFailure(
        detail: String,
        failure: Throwable?,
    ): String {
        if (failure == null) return detail
        // For IOException("disk full") the result is "detail | IOException: disk full". Anonymous
        // classes have a blank simpleName, hence the Throwable fallback.
        val typeName = failure.javaClass.simpleName.ifBlank { "Throwable" }
        val message = failure.message?.takeIf { it.isNotBlank() }
        return if (message == null) {
            "$detail | $typeName"
        } else {
            "$detail | $typeName: $message"
        }
    }
}
