/*
 * Compose UI tests for the library screen of MainActivity and for its widget guide, run under
 * Robolectric. Stacks are stored directly in the app and the active stack is chosen through user
 * preferences before launch, so the screen opens on known content. The first test walks the active
 * stack's cards using flip, next, back and the position indicator, then switches stacks. The
 * second checks that adding a widget asks the launcher to pin it when that is supported and
 * otherwise shows manual steps.
 */
package com.garrolor.android.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.MainActivity
import com.garrolor.android.awaitScreen
import com.garrolor.android.card
import com.garrolor.android.onAllNodesWithTextExists
import com.garrolor.android.StandIn
import com.garrolor.android.pairWith
import com.garrolor.android.storeStack
import com.garrolor.android.widget.GarroLorWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LibraryScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GarroLorApplication>()

    /**
     * onNodeWithText matches the exact text and fails unless exactly one node matches.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun browsesAndFlipsTheActiveStack() {
        // c1 has a front and a back, c2 has a two-column front and no back, and c3 has a
        // one-column front.
        storeStack(
            app, "s1", "Алфавит",
            card("c1", listOf("Привет"), listOf("Hello")),
            card("c2", listOf("Стол", "Table")),
            card("c3", listOf("Окно")),
        )
        storeStack(app, "s2", "Числа", card("n1", listOf("Один")))
        // Selecting s1 before launch makes it the stack the screen opens on.
        runBlocking { app.userPreferencesRepository.selectStack("s1") }
        pairWith(StandIn.fresh())
        ActivityScenario.launch(MainActivity::class.java)

        val first = compose.awaitScreen { "Привет" in it }
        // The first screen shows both stack names, the front side label and the position 1 of 3.
        assertTrue(first, "Алфавит" in first && "Числа" in first && "Лицевая сторона" in first && "1 из 3" in first)
        click("Перевернуть")
        // Flipping replaces the front text with the back text and switches the side label.
        compose.awaitScreen { "Hello" in it && "Обратная сторона" in it && "Привет" !in it }

        click("Дальше")
        val twoColumns = compose.awaitScreen { "Стол" in it }
        assertTrue(twoColumns, "Table" in twoColumns && "Лицевая сторона" in twoColumns)
        // A card without a back offers no flip button.
        assertFalse(compose.onAllNodesWithTextExists("Перевернуть"))
        click("Дальше")
        compose.awaitScreen { "Окно" in it }
        // Next from the last card wraps around to the first.
        click("Дальше")
        compose.awaitScreen { "Привет" in it && "1 из 3" in it }
        // Back from the first card wraps around to the last.
        click("Назад")
        compose.awaitScreen { "Окно" in it && "3 из 3" in it }
        // The position indicator for card 2 jumps straight to it.
        compose.onNodeWithContentDescription("Карточка 2 из 3").performClick()
        compose.awaitScreen { "Стол" in it && "2 из 3" in it }

        // Switching to s2 starts on its only card.
        click("Числа")
        compose.awaitScreen { "Один" in it && "1 из 1" in it }
    }

    @Test
    fun widgetGuideAsksTheLauncherOrShowsTheManualSteps() {
        val widgets = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, GarroLorWidgetReceiver::class.java)
        pairWith(StandIn.fresh())
        ActivityScenario.launch(MainActivity::class.java)
        // No stacks are stored in this test, so the library shows its empty state.
        compose.awaitScreen { "Карточек пока нет" in it }
        click("Виджет")
        compose.awaitScreen { "Добавить виджет" in it }

        // The shadow AppWidgetManager controls whether the launcher reports that it can pin
        // widgets.
        shadowOf(widgets).setRequestPinAppWidgetSupported(false)
        click("Добавить виджет")
        val manual = compose.awaitScreen { "Добавьте виджет вручную по инструкции ниже." in it }
        assertTrue(manual, "1. Нажмите и удерживайте пустое место на главном экране." in manual)
        // The manual path binds no widget to the receiver.
        assertEquals(0, widgets.getAppWidgetIds(provider).size)

        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        click("Добавить виджет")
        val asked = compose.awaitScreen { "Подтвердите добавление в системном окне Android." in it }
        // The manual steps are not shown when the system dialog is used.
        assertFalse(asked, "2. Выберите «Виджеты»." in asked)
        // The pin request leaves exactly one widget id bound to the receiver.
        assertEquals(1, widgets.getAppWidgetIds(provider).size)
    }
}
