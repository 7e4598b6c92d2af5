/*
 * Lists the subsystems a diagnostic event can belong to, each with its fixed lowercase wireValue
 * string.
 */
package com.garrolor.android.diagnostics

enum class DiagnosticComponent(val wireValue: String) {
    APP("app"),
    PAIRING("pairing"),
    SYNC("sync"),
    PUBLISH("publish"),
    HANDOFF("handoff"),
    WIDGET("widget"),
    STORAGE("storage"),
    NETWORK("network"),
    DIAGNOSTICS("diagnostics"),
}
