/*
 * Serializable reply carrying a single boolean field, keyed registered when encoded or decoded.
 */
package com.garrolor.android.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PushRegistrationResponse(
    val registered: Boolean,
)
