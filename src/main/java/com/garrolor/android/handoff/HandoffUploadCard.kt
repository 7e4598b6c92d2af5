/*
 * One card of a stack upload; when back is null it is left out of the JSON body.
 */
package com.garrolor.android.handoff

import com.garrolor.android.cards.CardSidePayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HandoffUploadCard(
    @SerialName("card_id") val cardId: String,
    val front: CardSidePayload,
    val back: CardSidePayload? = null,
)
