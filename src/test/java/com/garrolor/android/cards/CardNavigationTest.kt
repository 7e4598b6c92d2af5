package com.garrolor.android.cards

import org.junit.Assert.assertEquals
import org.junit.Test

class CardNavigationTest {
    @Test
    fun moreCardsThanDotsSpreadTheDotsAndMarkTheNearest() {
        val slots = CardNavigation.indicatorSlots(position = 10, cardCount = 13, maxVisible = 7)
        assertEquals(listOf(0, 2, 4, 6, 8, 10, 12), slots.map { it.targetPosition })
        assertEquals(listOf(10), slots.filter { it.active }.map { it.targetPosition })
        // A position before the first card counts from the end, so the last dot is active.
        assertEquals(6, CardNavigation.indicatorSlots(-1, 13, 7).indexOfFirst { it.active })
        assertEquals(3, CardNavigation.indicatorSlots(4, 13, 5).single { it.active }.targetPosition)
    }
}
