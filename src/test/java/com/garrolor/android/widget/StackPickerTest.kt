/*
 * Launches StackPickerActivity with two stored stacks, where s1 is active on its second card with
 * the back showing, and then picks the other stack. The list labels each stack with its name and
 * card count. Picking must store the new stack at position 0 with the front side showing and
 * finish the activity.
 */
package com.garrolor.android.widget

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.awaitMain
import com.garrolor.android.awaitScreen
import com.garrolor.android.card
import com.garrolor.android.storeStack
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StackPickerTest {
    @get:Rule
    val compose = createAndroidComposeRule<StackPickerActivity>()

    @Test
    fun pickingAStackStoresItAtItsFirstCardAndCloses() {
        // The rule has already launched the activity, so the stacks stored below reach the list
        // only after launch.
        val app = compose.activity.application as GarroLorApplication
        val prefs = app.userPreferencesRepository
        storeStack(app, "s1", "Глаголы", card("c1", listOf("идти"), listOf("go")), card("c2", listOf("есть")))
        storeStack(app, "s2", "Числа", card("n1", listOf("один")))
        // A position and side other than the defaults, so the reset after picking can be seen.
        runBlocking {
            prefs.selectStack("s1")
            prefs.setCardPosition("s1", 1)
            prefs.setShowBack(true)
        }
        // Labels join the name and the card count: s1 has 2 cards and s2 has 1.
        compose.awaitScreen { "Глаголы · 2" in it && "Числа · 1" in it }
        compose.onNodeWithText("Числа · 1").performClick()
        // Finishing the activity is the signal that the choice was stored.
        awaitMain("picker finished") { compose.activity.isFinishing }
        val stored = runBlocking { prefs.preferences.first() }
        assertEquals(Triple("s2", 0, false), Triple(stored.activeStackId, stored.cardPosition, stored.showBack))
    }
}
