/*
 * Helpers for widget diagnostic events. One fills a DiagnosticEventInput with the WIDGET component
 * and INFO and SUCCESS defaults. The other maps an elapsed time in milliseconds onto a latency
 * bucket.
 */
package com.garrolor.android.widget

import com.garrolor.android.diagnostics.DiagnosticComponent
import com.garrolor.android.diagnostics.DiagnosticEventCode
import com.garrolor.android.diagnostics.DiagnosticEventInput
import com.garrolor.android.diagnostics.DiagnosticLatencyBucket
import com.garrolor.android.diagnostics.DiagnosticResult
import com.garrolor.android.diagnostics.DiagnosticSeverity

internal fun widgetDiagnosticEvent(
    eventCode: DiagnosticEventCode,
    latencyBucket: DiagnosticLatencyBucket,
    severity: DiagnosticSeverity = DiagnosticSeverity.INFO,
    result: DiagnosticResult = DiagnosticResult.SUCCESS,
): DiagnosticEventInput =
    DiagnosticEventInput(
        component = DiagnosticComponent.WIDGET,
        eventCode = eventCode,
        severity = severity,
        result = result,
        latencyBucket = latencyBucket,
    )

internal fun widgetLatencyBucket(durationMillis: Long): DiagnosticLatencyBucket =
    when {
        // Each upper bound is exclusive. For example, 249 ms gives UNDER_250_MS, 250 gives
        // FROM_250_TO_1000_MS, 4,999 gives FROM_1_TO_5_S, and 5,000 or more gives OVER_5_S.
        // Negative durations land in the first bucket.
        durationMillis < 250L -> DiagnosticLatencyBucket.UNDER_250_MS
        durationMillis < 1_000L -> DiagnosticLatencyBucket.FROM_250_TO_1000_MS
        durationMillis < 5_000L -> DiagnosticLatencyBucket.FROM_1_TO_5_S
        else -> DiagnosticLatencyBucket.OVER_5_S
    }
