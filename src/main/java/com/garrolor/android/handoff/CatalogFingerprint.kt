/*
 * Hashes the stack catalog with SHA-256 into 64 lowercase hex characters, and checks that a string
 * has exactly that shape.
 */
package com.garrolor.android.handoff

import java.security.MessageDigest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object CatalogFingerprint {
    private val shape = Regex("^[a-f0-9]{64}$")

    fun compute(stacks: List<StackCatalogEntry>): String {
        // Sorting by stackId makes the same entries given in any order produce the same JSON and
        // therefore the same fingerprint.
        val canonical = Json.encodeToString(stacks.sortedBy { it.stackId })
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.encodeToByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun isValid(value: String): Boolean = shape.matches(value)
}
