package com.garrolor.android.diagnostics

/**
 * Sorts latencies into five fixed ranges, each paired with a fixed lowercase wireValue string.
 */
enum class DiagnosticLatencyBucket(
    val wireValue: String,
) {
    NOT_MEASURED("not_measured"),
    UNDER_250_MS("under_250_ms"),
    FROM_250_TO_1000_MS("250_1000_ms"),
    FROM_1_TO_5_S("1_5_s"),
    OVER_5_S("over_5_s"),
}
