/*
 * Describes one diagnostic event before storage; unless given otherwise, it is an informational
 * success with no measured latency.
 */
package com.garrolor.android.diagnostics

data class DiagnosticEventInput(
    val component: DiagnosticComponent,
    val eventCode: DiagnosticEventCode,
    val severity: DiagnosticSeverity = DiagnosticSeverity.INFO,
    val result: DiagnosticResult = DiagnosticResult.SUCCESS,
    val latencyBucket: DiagnosticLatencyBucket = DiagnosticLatencyBucket.NOT_MEASURED,
)
