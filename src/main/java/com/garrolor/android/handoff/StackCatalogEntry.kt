package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// One stack in the stack catalog: its id, title and card count.

@Serializable
data class StackCatalogEntry(
    @SerialName("stack_id") val stackId: String,
    val title: String,
    @SerialName("card_count") val cardCount: Int
)
