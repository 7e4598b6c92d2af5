package com.garrolor.android.cards

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A whole stack as ChatGPT publishes it; card order is the stack's order. */
@Serializable
data class PublishedStack(
    @SerialName("stack_id") val stackId: String,
    val title: String,
    val cards: List<PublishedCard>,
)
