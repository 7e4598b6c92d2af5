/*
 * Widget click handler that sets a stack's card position straight to a clicked index, using the
 * same updateCardPosition path as MoveCardAction under the name "select".
 */
package com.garrolor.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class SelectCardAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val stackId = parameters[StackIdKey] ?: return
        val position = parameters[PositionKey] ?: return
        // Negative indices, like absent keys, end the action without a write.
        if (position < 0) {
            return
        }
        updateCardPosition(context, glanceId, actionName = "select") { app ->
            app.userPreferencesRepository.setCardPosition(stackId, position)
        }
    }
}
