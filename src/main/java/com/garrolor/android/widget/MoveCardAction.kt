/*
 * Widget click handler that reads a direction, stack id and card count from the action parameters
 * and hands them to the preferences repository's moveCard through updateCardPosition, labelled
 * "move".
 */
package com.garrolor.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class MoveCardAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // A missing key ends the action silently, so nothing is written.
        val direction = parameters[DirectionKey] ?: return
        val stackId = parameters[StackIdKey] ?: return
        val cardCount = parameters[CardCountKey] ?: return
        // A count of zero or less is dropped here before moveCard sees it.
        if (cardCount <= 0) {
            return
        }
        updateCardPosition(context, glanceId, actionName = "move") { app ->
            app.userPreferencesRepository.moveCard(
                stackId = stackId,
                cardCount = cardCount,
                delta = direction,
            )
        }
    }
}
