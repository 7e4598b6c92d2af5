/*
 * Stores one card row: its stack, front and back text columns, and sort position.
 */
package com.garrolor.android.cards

data class CardEntity(
    val stackId: String,
    val cardId: String,
    val frontPrimary: String,
    val frontSecondary: String?,
    val backPrimary: String?,
    val backSecondary: String?,
    val position: Int
)
