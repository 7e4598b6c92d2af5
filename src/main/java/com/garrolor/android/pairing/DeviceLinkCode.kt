/*
 * Validates eight-character link codes without I, O, 0 or 1. Valid codes display as two
 * four-character groups.
 */
package com.garrolor.android.pairing

object DeviceLinkCode {
    private val allowed = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")

    fun isValid(value: String): Boolean = allowed.matches(value)

    fun formatted(value: String): String =
        if (isValid(value)) "${value.take(4)} ${value.drop(4)}" else value
}
