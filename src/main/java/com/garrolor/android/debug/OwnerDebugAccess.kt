/*
 * Decides whether this device may show the debug overlay by hashing its ANDROID_ID with SHA-256
 * and comparing the hex result with a configured digest. The public entry reads the ID from secure
 * settings. The internal overloads take both values directly. The overlay check also requires a
 * request flag.
 */
package com.garrolor.android.debug

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object OwnerDebugAccess {
    fun isAllowed(context: Context): Boolean =
        isAllowed(
            configuredDigest = "",
            deviceAndroidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ),
        )

    // Compares the configured SHA-256 hex digest with the digest of this device's ANDROID_ID
    // in constant time.
    internal fun isAllowed(
        configuredDigest: String,
        deviceAndroidId: String?,
    ): Boolean {
        val normalizedDigest = configuredDigest.trim().lowercase()
        val normalizedId = deviceAndroidId?.trim()?.lowercase().orEmpty()
        // Both sides are trimmed and lowercased first, so an uppercase digest still matches. A
        // digest that is not exactly 64 hex characters, or a null or blank ID, fails before any
        // hashing.
        if (!normalizedDigest.matches(SHA_256_PATTERN) || normalizedId.isEmpty()) return false
        val actualDigest = digestAndroidId(normalizedId)
        return MessageDigest.isEqual(
            normalizedDigest.toByteArray(Charsets.US_ASCII),
            actualDigest.toByteArray(Charsets.US_ASCII),
        )
    }

    /**
     * The overlay is enabled only when it was requested and the device passes [isAllowed].
     */
    internal fun effectiveOverlayEnabled(
        configuredDigest: String,
        deviceAndroidId: String?,
        requested: Boolean,
    ): Boolean = requested && isAllowed(configuredDigest, deviceAndroidId)

    /**
     * Each byte becomes two hex digits, so 0x0a gives "0a" and 32 bytes give the 64 characters
     * that SHA_256_PATTERN expects.
     */
    internal fun digestAndroidId(deviceAndroidId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(deviceAndroidId.trim().lowercase().toByteArray(Charsets.UTF_8))
            .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    private val SHA_256_PATTERN = Regex("[0-9a-f]{64}")
}
