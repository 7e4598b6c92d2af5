/*
 * Holds the timings of one widget action and turns each into a diagnostic event that carries a
 * latency bucket rather than raw milliseconds.
 */
package com.garrolor.android.widget

import com.garrolor.android.diagnostics.DiagnosticEventCode
import com.garrolor.android.diagnostics.DiagnosticEventInput

internal data class WidgetActionTimings(
    val positionSaveMillis: Long,
    val widgetUpdateMillis: Long,
    val totalMillis: Long,
) {
    /**
     * Events come in a fixed order: position save, render, then the whole action.
     */
    fun diagnosticSteps(): List<DiagnosticEventInput> =
        listOf(
            widgetDiagnosticEvent(DiagnosticEventCode.WIDGET_POSITION_SAVED, widgetLatencyBucket(positionSaveMillis)),
            widgetDiagnosticEvent(DiagnosticEventCode.WIDGET_RENDERED, widgetLatencyBucket(widgetUpdateMillis)),
            widgetDiagnosticEvent(DiagnosticEventCode.WIDGET_ACTION, widgetLatencyBucket(totalMillis)),
        )
}
