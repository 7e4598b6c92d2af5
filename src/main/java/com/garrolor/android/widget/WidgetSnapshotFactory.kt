/*
 * Builds a WidgetSnapshot from stored stacks and user preferences, returning partial snapshots
 * when no stack or card can be resolved.
 */
package com.garrolor.android.widget

import com.garrolor.android.cards.CardNavigation
import com.garrolor.android.cards.LocalStack
import com.garrolor.android.preferences.UserPreferences

object WidgetSnapshotFactory {
    fun create(
        stacks: List<LocalStack>,
        preferences: UserPreferences,
        ownerDebugAllowed: Boolean = false,
    ): WidgetSnapshot {
        // The overlay needs both the caller's permission and the user's preference, and is kept in
        // every fallback snapshot.
        val debugOverlayEnabled = ownerDebugAllowed && preferences.widgetDebugOverlayEnabled
        val stack = CardNavigation.activeStack(stacks, preferences.activeStackId)
            ?: return WidgetSnapshot(debugOverlayEnabled = debugOverlayEnabled)
        val position = CardNavigation.normalizedPosition(
            position = preferences.cardPosition,
            cardCount = stack.cards.size,
        )
        // An empty stack yields no card, so the snapshot names the stack but leaves card fields at
        // defaults.
        val card = stack.cards.getOrNull(position)
            ?: return WidgetSnapshot(
                stackId = stack.id,
                stackTitle = stack.title,
                debugOverlayEnabled = debugOverlayEnabled,
            )

        return WidgetSnapshot(
            stackId = stack.id,
            stackTitle = stack.title,
            cardId = card.id,
            visibleSide = if (preferences.showBack) (card.back ?: card.front) else card.front,
            hasBack = card.back != null,
            showBack = preferences.showBack && card.back != null,
            position = position,
            cardCount = stack.cards.size,
            debugOverlayEnabled = debugOverlayEnabled,
        )
    }
}
