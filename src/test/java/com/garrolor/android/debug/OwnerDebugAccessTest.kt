package com.garrolor.android.debug

import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.MainActivity
import com.garrolor.android.awaitMain
import com.garrolor.android.awaitScreen
import com.garrolor.android.StandIn
import com.garrolor.android.pairWith
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OwnerDebugAccessTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<GarroLorApplication>()

    @Test
    fun emptyConfiguredDigestKeepsTheDebugPageAndOverlayOff() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        assertFalse(OwnerDebugAccess.isAllowed(app))

        val prefs = app.userPreferencesRepository
        runBlocking { prefs.setWidgetDebugOverlayEnabled(true) }
        pairWith(StandIn.fresh())
        ActivityScenario.launch(MainActivity::class.java)
        val tabs = compose.awaitScreen { "Карточки" in it && "Виджет" in it }
        assertFalse(tabs, "Отладка" in tabs)
        awaitMain("stored overlay switched off") { runBlocking { !prefs.preferences.first().widgetDebugOverlayEnabled } }
    }
}
