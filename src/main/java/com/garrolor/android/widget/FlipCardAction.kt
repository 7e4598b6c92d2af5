/*
 * Toggles between the front and back of the widget's current card. It reads the stored preferences
 * and stacks and finds the active card. It exits quietly if the card is missing or has no back;
 * otherwise it saves the inverted flag and redraws the widget.
 */
package com.garrolor.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.cards.CardNavigation
import kotlinx.coroutines.flow.first

class FlipCardAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val app = context.applicationContext as GarroLorApplication
        val preferences = app.userPreferencesRepository.preferences.first()
        val stacks = app.cardLibraryRepository.stacks.first()
        val stack = CardNavigation.activeStack(stacks, preferences.activeStackId) ?: return
        // getOrNull also covers an empty stack, so a position that matches no card ends the action
        // without an exception.
        val index = CardNavigation.normalizedPosition(preferences.cardPosition, stack.cards.size)
        val card = stack.cards.getOrNull(index) ?: return
        if (card.back == null) return

        app.userPreferencesRepository.setShowBack(!preferences.showBack)
        GarroLorWidget().update(context, glanceId)
    }
}
