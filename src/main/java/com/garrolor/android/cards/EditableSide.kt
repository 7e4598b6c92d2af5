package com.garrolor.android.cards

/**
 * Visible only within this file; second is optional and defaults to null.
 */
private data class EditableSide(val first: String, val second: String? = null)
