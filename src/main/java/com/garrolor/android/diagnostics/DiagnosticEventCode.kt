/*
 * Enumerates the diagnostic event codes, pairing each constant with a fixed string in wireValue.
 */
package com.garrolor.android.diagnostics

/**
 * Pairing, push registration and catalog each have started, succeeded and failed codes, sync and
 * publish add deferred, and handoff adds missing. The widget and diagnostics codes name single
 * actions. Each wireValue is the constant's name in lower case, e.g. SYNC_DEFERRED carries
 * "sync_deferred".
 */
enum class DiagnosticEventCode(val wireValue: String) {
    APP_STARTED("app_started"),
    PAIRING_STARTED("pairing_started"),
    PAIRING_SUCCEEDED("pairing_succeeded"),
    PAIRING_FAILED("pairing_failed"),
    SYNC_STARTED("sync_started"),
    SYNC_SUCCEEDED("sync_succeeded"),
    SYNC_DEFERRED("sync_deferred"),
    SYNC_FAILED("sync_failed"),
    PUSH_REGISTRATION_STARTED("push_registration_started"),
    PUSH_REGISTRATION_SUCCEEDED("push_registration_succeeded"),
    PUSH_REGISTRATION_FAILED("push_registration_failed"),
    PUBLISH_STARTED("publish_started"),
    PUBLISH_SUCCEEDED("publish_succeeded"),
    PUBLISH_DEFERRED("publish_deferred"),
    PUBLISH_FAILED("publish_failed"),
    CATALOG_STARTED("catalog_started"),
    CATALOG_SUCCEEDED("catalog_succeeded"),
    CATALOG_FAILED("catalog_failed"),
    HANDOFF_STARTED("handoff_started"),
    HANDOFF_SUCCEEDED("handoff_succeeded"),
    HANDOFF_MISSING("handoff_missing"),
    HANDOFF_FAILED("handoff_failed"),
    WIDGET_PREFERENCES_READ("widget_preferences_read"),
    WIDGET_LIBRARY_READ("widget_library_read"),
    WIDGET_POSITION_SAVED("widget_position_saved"),
    WIDGET_RENDERED("widget_rendered"),
    WIDGET_ACTION("widget_action"),
    DIAGNOSTICS_ENABLED("diagnostics_enabled"),
    DIAGNOSTICS_DISABLED("diagnostics_disabled"),
    DIAGNOSTICS_CLEARED("diagnostics_cleared"),
    DIAGNOSTICS_UPLOADED("diagnostics_uploaded"),
    DIAGNOSTICS_FAILED("diagnostics_failed"),
}
