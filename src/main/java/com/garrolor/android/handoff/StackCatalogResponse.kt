/*
 * Holds a catalog state and stack count, decoded by kotlinx.serialization from snake_case JSON
 * keys.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StackCatalogResponse(
    @SerialName("catalog_state") val catalogState: String,
    @SerialName("stack_count") val stackCount: Int,
)
