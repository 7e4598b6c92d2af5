package com.garrolor.android.cards

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.applyMutation
import com.garrolor.android.awaitMain
import com.garrolor.android.awaitScreen
import com.garrolor.android.card
import com.garrolor.android.onAllNodesWithTextExists
import com.garrolor.android.storeStack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class CardEditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GarroLorApplication>()

    private fun open(stackId: String, cardId: String): CardEditorActivity {
        lateinit var editor: CardEditorActivity
        ActivityScenario.launch<CardEditorActivity>(CardEditorActivity.intent(app, stackId, cardId)).onActivity { editor = it }
        return editor
    }

    private fun stored(cardId: String) = runBlocking { app.database.stackDao().card("s1", cardId) }

    private fun saveAndExpect(message: String) {
        assertFalse(compose.onAllNodesWithTextExists(message))
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitScreen { message in it }
    }

    @Test
    fun editedTextIsSavedAndTheEditorCloses() {
        storeStack(app, "s1", "Стек", card("c1", listOf("Старый"), listOf("Back")))
        val editor = open("s1", "c1")
        compose.awaitScreen { compose.onAllNodesWithTextExists("Старый") }
        compose.onNodeWithText("Старый").performTextReplacement("Новый")
        compose.onNodeWithText("Сохранить").performClick()
        awaitMain("editor finished") { editor.isFinishing }
        assertEquals("Новый", stored("c1")!!.frontPrimary)
        assertEquals("Back", stored("c1")!!.backPrimary)
    }

    @Test
    fun invalidColumnsAndAVanishedCardAreNotSaved() {
        val invalid = "Заполните каждую колонку (не более 1000 символов)."
        storeStack(app, "s1", "Стек", card("c1", listOf("Старый")), card("c2", listOf("Второй")))
        val editor = open("s1", "c1")
        compose.awaitScreen { compose.onAllNodesWithTextExists("Старый") }
        compose.onNodeWithText("Старый").performTextReplacement("   ")
        saveAndExpect(invalid)
        compose.onNodeWithText("   ").performTextReplacement("x".repeat(1001))
        saveAndExpect(invalid)
        assertEquals("Старый", stored("c1")!!.frontPrimary)

        compose.onNodeWithText("x".repeat(1001)).performTextReplacement("Новый")
        applyMutation(app, StackMutation("delete_card", "s1", cardId = "c1"))
        saveAndExpect("Карточка больше не существует.")
        assertFalse(editor.isFinishing)
        assertEquals(null, stored("c1"))
    }

    @Test
    fun editorWithoutACardToEdit() {
        val noIds = Robolectric.buildActivity(CardEditorActivity::class.java, Intent(app, CardEditorActivity::class.java)).create().get()
        assertTrue(noIds.isFinishing)
        open("s1", "gone")
        compose.awaitScreen { "Карточка была удалена." in it }
    }
}
