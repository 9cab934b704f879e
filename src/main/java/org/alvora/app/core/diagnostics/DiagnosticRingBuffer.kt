package org.alvora.app.core.diagnostics

/**
 * Keeps the last [capacity] entries; once full, each append drops the oldest.
 */
class DiagnosticRingBuffer(private val capacity: Int) {
    private val entries = ArrayDeque<DiagnosticEntry>(capacity)
    private var nextSequence = 1L

    @Synchronized
    fun append(level: DiagnosticLevel, category: String, detail: String): DiagnosticEntry {
        val entry = DiagnosticEntry(nextSequence++, System.currentTimeMillis(), level, category, detail)
        if (entries.size == capacity) entries.removeFirst()
        entries.addLast(entry)
        return entry
    }

    /** Oldest first. */
    @Synchronized
    fun snapshot(): List<DiagnosticEntry> = entries.toList()
}
