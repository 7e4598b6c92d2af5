package com.garrolor.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartupTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newInstallShowsThePairingWelcome() {
        compose.waitUntil(5_000) { compose.onAllNodesWithTextExists("Продолжить") }
        compose.onNodeWithText("Подключите ChatGPT к телефону одноразовым кодом.").assertExists()
    }
}
