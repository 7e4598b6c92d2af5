/*
 * Checks how the preferences repository keeps the card position and back-side flag per active
 * stack. Moves wrap around the card count and turn the back side off. Calls naming a stack other
 * than the active one change nothing. Selecting any stack, even the active one, resets the
 * position to the first card.
 */
package com.garrolor.android.preferences

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.GarroLorApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UserPreferencesRepositoryTest {
    private val prefs = ApplicationProvider.getApplicationContext<GarroLorApplication>().userPreferencesRepository

    private suspend fun state() = prefs.preferences.first().let { Triple(it.activeStackId, it.cardPosition, it.showBack) }

    @Test
    fun positionChangesApplyOnlyToTheActiveStack() = runBlocking {
        prefs.selectStack("a")
        prefs.setShowBack(true)
        // With 3 cards, stepping back from position 0 wraps to 2, and the move also clears
        // showBack.
        prefs.moveCard("a", cardCount = 3, delta = -1)
        assertEquals(Triple("a", 2, false), state())
        prefs.setShowBack(true)
        // Stepping forward from position 2 of 3 wraps to 0.
        prefs.moveCard("a", cardCount = 3, delta = 1)
        assertEquals(Triple("a", 0, false), state())

        // Stack b is not active, so neither of these calls changes the stored state.
        prefs.moveCard("b", cardCount = 3, delta = 1)
        prefs.setCardPosition("b", 2)
        assertEquals(Triple("a", 0, false), state())
        prefs.setCardPosition("a", 2)
        assertEquals(Triple("a", 2, false), state())

        prefs.setShowBack(true)
        // Selecting the stack that is already active still resets it to card 0 with the front side
        // showing.
        prefs.selectStack("a")
        assertEquals(Triple("a", 0, false), state())
        prefs.setCardPosition("a", 1)
        prefs.selectStack("b")
        assertEquals(Triple("b", 0, false), state())
    }
}
