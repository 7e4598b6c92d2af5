package com.garrolor.android.pairing

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.MainActivity
import com.garrolor.android.StandIn
import com.garrolor.android.awaitScreen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PairingFlowTest {
    private val server = StandIn.fresh()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newUserPairsWithTheCodeConfirmedInChatGpt() {
        compose.awaitScreen { "Продолжить" in it }
        compose.onNodeWithText("Продолжить").performClick()
        compose.awaitScreen { "Плагин установлен" in it }
        compose.onNodeWithText("Плагин установлен").performClick()
        val screen = compose.awaitScreen { "Отправьте этот код в ChatGPT:" in it }
        val code = Regex("[A-Z2-9]{4} [A-Z2-9]{4}").find(screen)!!.value
        assertTrue(screen.contains("Код действует ещё"))

        assertTrue(server.confirmCode(code))
        compose.awaitScreen { "Карточек пока нет" in it }
        assertTrue(server.isPaired())

        compose.onNodeWithText("Настройки").performClick()
        // No push installation id reached the server yet, so delivery still needs setting up.
        compose.awaitScreen { "ChatGPT подключён, доставка настраивается" in it }
    }
}
