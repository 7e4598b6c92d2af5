package com.garrolor.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): the stand-in server comes up on the
 * configured address, Robolectric creates the application and launches MainActivity as the
 * launcher would, and the text on screen is printed. Not named *Test, so `mvn -B test` skips it.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Stand-in server: ${StandIn.server.baseUrl}")
        compose.waitUntil(5_000) { compose.screenText().lines().size > 1 }
        println("---- MainActivity ----\n${compose.screenText()}\n----------------------")
    }
}
