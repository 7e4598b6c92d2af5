package com.garrolor.android.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.MainActivity
import com.garrolor.android.StandIn
import com.garrolor.android.awaitScreen
import com.garrolor.android.pairWith
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConnectionCheckTest {
    private val server = StandIn.fresh()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun checkFollowsTheServerAndDisconnectRevokesThePairing() {
        // The repository comes from the application, so the push registration below uses the
        // session stored by pairWith.
        val repository = ApplicationProvider.getApplicationContext<GarroLorApplication>().pairingRepository
        // Paired before the start, so MainActivity restores the saved session.
        pairWith(server)
        // use closes the scenario when the block ends, including after a failed assertion.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for the navigation label to appear before clicking it.
            compose.awaitScreen { "Настройки" in it }
            compose.onNodeWithText("Настройки").performClick()
            // Paired but with no push id yet, the check reports delivery as still being set up.
            compose.awaitScreen { "ChatGPT подключён, доставка настраивается" in it }

            // The server now has a push id: checking again shows the full connection.
            runBlocking { repository.registerPush("installation-id-0123456789") }
            compose.onNodeWithText("Проверить снова").performClick()
            compose.awaitScreen { "ChatGPT подключён к телефону" in it }

            compose.onNodeWithText("Отключить ChatGPT").performClick()
            val screen = compose.awaitScreen { "ChatGPT отключён. Карточки остались на телефоне." in it }
            assertTrue("Продолжить" in screen)
            // The server itself must no longer report a pairing; the screen text alone is not
            // enough.
            assertFalse(server.isPaired())
        }
    }
}
