/*
 * Indicator dot: the card position it targets, and whether it is current.
 */
package com.garrolor.android.cards

data class CardIndicatorSlot(
    val targetPosition: Int,
    val active: Boolean
)
