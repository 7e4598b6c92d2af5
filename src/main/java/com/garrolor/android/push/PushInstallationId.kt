/*
 * Valid installation IDs are 20 to 128 letters, digits, underscores or hyphens.
 */
package com.garrolor.android.push

internal object PushInstallationId {
    private val allowed = Regex("^[A-Za-z0-9_-]{20,128}$")

    fun isValid(value: String): Boolean = allowed.matches(value)
}
