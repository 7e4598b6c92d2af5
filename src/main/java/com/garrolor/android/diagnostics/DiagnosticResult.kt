/*
 * Outcome values stored by wireValue. The repository reads rows back by matching stored strings
 * against wireValue, so renaming one hides existing rows.
 */
package com.garrolor.android.diagnostics

enum class DiagnosticResult(val wireValue: String) {
    SUCCESS("success"),
    OFFLINE("offline"),
    TIMEOUT("timeout"),
    UNAUTHORIZED("unauthorized"),
    INVALID_RESPONSE("invalid_response"),
    NOT_FOUND("not_found"),
    DISABLED("disabled"),
    RETRY_SCHEDULED("retry_scheduled"),
    STORAGE_ERROR("storage_error"),
    NETWORK_ERROR("network_error"),
    UNKNOWN_ERROR("unknown_error"),
}
