package org.alvora.app.core.diagnostics

enum class DiagnosticLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
}
