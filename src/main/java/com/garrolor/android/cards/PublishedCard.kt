package com.garrolor.android.cards

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A published card; a card without a back has only its front. */
@Serializable
data class PublishedCard(
    @SerialName("card_id") val cardId: String,
    val front: CardSidePayload,
    val back: CardSidePayload? = null,
)
