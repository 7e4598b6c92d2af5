/*
 * Serializable wrapper around a card side's column list that converts to and from CardSide by
 * passing the same columns through.
 */
package com.garrolor.android.cards

import kotlinx.serialization.Serializable

@Serializable(with = CardSidePayloadSerializer::class)
data class CardSidePayload(
    val columns: List<String>,
) {
    fun toDomain(): CardSide = CardSide(columns)

    companion object {
        fun from(side: CardSide): CardSidePayload = CardSidePayload(side.columns)
    }
}
