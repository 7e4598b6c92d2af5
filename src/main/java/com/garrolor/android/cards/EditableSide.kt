package com.garrolor.android.cards

/**
 * One side being edited; second is optional and defaults to null.
 */
data class EditableSide(val first: String, val second: String? = null)
