package com.garrolor.android.cards

/** A stack row with its card rows, in no particular order. */
data class StackWithCards(
    val stack: StackEntity,
    val cards: List<CardEntity>,
)
