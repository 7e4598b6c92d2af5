package com.garrolor.android.cards

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One change to a stored stack; type is a DeliveryMutationType value and decides which of the
 * other fields it carries.
 */
@Serializable
data class StackMutation(
    val type: String,
    @SerialName("stack_id") val stackId: String,
    @SerialName("card_id") val cardId: String? = null,
    val title: String? = null,
    val front: CardSidePayload? = null,
    val back: CardSidePayload? = null,
    @SerialName("remove_back") val removeBack: Boolean = false,
)
