/*
 * Severity levels, saved by wireValue and matched by it on read.
 */
package com.garrolor.android.diagnostics

enum class DiagnosticSeverity(val wireValue: String) {
    INFO("info"),
    WARNING("warning"),
    ERROR("error"),
}
