/*
 * Compose activity for choosing the active stack. It collects the stack list and user preferences
 * as lifecycle-aware state and renders StackPickerScreen with its callbacks. Picking a stack saves
 * the choice, redraws every GarroLorWidget instance, then closes. The settings callback opens
 * MainActivity and also closes this activity.
 */
package com.garrolor.android.widget

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.MainActivity
import com.garrolor.android.preferences.UserPreferences
import com.garrolor.android.ui.GarroLorTheme
import kotlinx.coroutines.launch

class StackPickerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as GarroLorApplication
        setContent {
            GarroLorTheme {
                // The empty list and a default UserPreferences are shown until the flows emit, so
                // the first frame has no stacks and the default active id.
                val stacks by app.cardLibraryRepository.stacks.collectAsStateWithLifecycle(emptyList())
                val preferences by app.userPreferencesRepository.preferences.collectAsStateWithLifecycle(UserPreferences())
                val scope = rememberCoroutineScope()
                StackPickerScreen(
                    stacks = stacks,
                    activeStackId = preferences.activeStackId,
                    onClose = ::finish,
                    onOpenSettings = {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    },
                    onSelectStack = { stackId ->
                        scope.launch {
                            app.userPreferencesRepository.selectStack(stackId)
                            // This runs only after selectStack returns, so the widgets redraw from
                            // the saved selection, and finish waits for both steps.
                            GarroLorWidget().updateAll(this@StackPickerActivity)
                            finish()
                        }
                    },
                )
            }
        }
    }
}
