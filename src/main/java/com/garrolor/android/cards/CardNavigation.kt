/*
 * Helpers that pick the shown stack, wrap card positions around the stack, and lay out a capped
 * row of indicator dots.
 */
package com.garrolor.android.cards

import kotlin.math.roundToInt

object CardNavigation {
    /**
     * Falls back to the first stack for a null or unknown id; null only when the list is empty.
     */
    fun activeStack(stacks: List<LocalStack>, activeStackId: String?): LocalStack? =
        stacks.firstOrNull { it.id == activeStackId } ?: stacks.firstOrNull()

    /**
     * floorMod also wraps negatives: -1 with 5 cards gives 4.
     */
    fun normalizedPosition(position: Int, cardCount: Int): Int =
        if (cardCount <= 0) 0 else Math.floorMod(position, cardCount)

    fun movedPosition(position: Int, cardCount: Int, delta: Int): Int =
        normalizedPosition(position + delta, cardCount)

    fun visibleIndicatorPositions(position: Int, cardCount: Int, maxVisible: Int = 7): List<Int> =
        indicatorSlots(position, cardCount, maxVisible).map { it.targetPosition }

    fun indicatorSlots(position: Int, cardCount: Int, maxVisible: Int = 7): List<CardIndicatorSlot> {
        if (cardCount <= 0 || maxVisible <= 0) return emptyList()
        val current = normalizedPosition(position, cardCount)
        if (cardCount <= maxVisible) return (0 until cardCount).map { CardIndicatorSlot(it, it == current) }
        // This case also avoids dividing by maxVisible - 1 = 0 below.
        if (maxVisible == 1) return listOf(CardIndicatorSlot(current, true))
        // Spread the visible slots evenly over the whole stack and mark the slot nearest the current card.
        val activeIndex = (current.toDouble() * (maxVisible - 1) / (cardCount - 1)).roundToInt()
        return (0 until maxVisible).map { slot ->
            CardIndicatorSlot(
                targetPosition = ((cardCount - 1).toDouble() * slot / (maxVisible - 1)).roundToInt(),
                active = slot == activeIndex
            )
        }
    }
}
