package com.garrolor.android.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.debug.OwnerDebugAccess
import kotlinx.coroutines.flow.first

class GarroLorWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val app = context.applicationContext as GarroLorApplication
        val preferencesFlow = app.userPreferencesRepository.preferences
        val stacksFlow = app.cardLibraryRepository.stacks
        // Read once per session, so a change in access only takes effect the next time content is
        // provided.
        val ownerDebugAllowed = OwnerDebugAccess.isAllowed(context)

        // Without owner debug access, a stored debug overlay flag is cleared
        // both in the repository and in the initial state.
        var initialPreferences = preferencesFlow.first()
        if (!ownerDebugAllowed && initialPreferences.widgetDebugOverlayEnabled) {
            app.userPreferencesRepository.setWidgetDebugOverlayEnabled(false)
            initialPreferences = initialPreferences.copy(widgetDebugOverlayEnabled = false)
        }
        // Read before composition so the first frame already has stacks and never shows an empty
        // placeholder state.
        val initialStacks = stacksFlow.first()

        // Compose first shows the initial values read above, then recomposes on each later
        // emission from either flow.
        provideContent {
            val preferences by preferencesFlow.collectAsState(initialPreferences)
            val stacks by stacksFlow.collectAsState(initialStacks)

            WidgetContent(
                snapshot = WidgetSnapshotFactory.create(
                    stacks = stacks,
                    preferences = preferences,
                    ownerDebugAllowed = ownerDebugAllowed,
                ),
            )
        }
    }
}
