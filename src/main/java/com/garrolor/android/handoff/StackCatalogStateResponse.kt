/*
 * Holds a decoded catalog state and optional fingerprint; an absent catalog_fingerprint key
 * decodes to null through its default.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StackCatalogStateResponse(
    @SerialName("catalog_state") val catalogState: String,
    @SerialName("catalog_fingerprint") val catalogFingerprint: String? = null,
)
