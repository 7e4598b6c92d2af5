/*
 * Describes what the widget displays; the all-default value, with null ids and zero counts, means
 * no active stack or card.
 */
package com.garrolor.android.widget

import com.garrolor.android.cards.CardSide

data class WidgetSnapshot(
    val stackId: String? = null,
    val stackTitle: String? = null,
    val cardId: String? = null,
    val visibleSide: CardSide? = null,
    val hasBack: Boolean = false,
    val showBack: Boolean = false,
    val position: Int = 0,
    val cardCount: Int = 0,
    val debugOverlayEnabled: Boolean = false,
)
