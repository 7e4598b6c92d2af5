/*
 * Snapshot of the stored reading position and widget flag, with defaults when unset.
 */
package com.garrolor.android.preferences

public data class UserPreferences(
    val activeStackId: String? = null,
    val cardPosition: Int = 0,
    val showBack: Boolean = false,
    val widgetDebugOverlayEnabled: Boolean = false,
)
