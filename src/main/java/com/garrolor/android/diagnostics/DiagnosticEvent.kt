/*
 * Typed counterpart of a stored diagnostic row, with enum types in place of the entity's text
 * columns.
 */
package com.garrolor.android.diagnostics

data class DiagnosticEvent(
  val id: Long,
  val occurredAtEpochMillis: Long,
  val component: DiagnosticComponent,
  val eventCode: DiagnosticEventCode,
  val severity: DiagnosticSeverity,
  val result: DiagnosticResult,
  val latencyBucket: DiagnosticLatencyBucket,
  val count: Int,
)
