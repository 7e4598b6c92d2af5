/*
 * Reading-state contract: a flow of UserPreferences snapshots plus suspend writers, implemented by
 * UserPreferencesRepository.
 */
package com.garrolor.android.preferences

import kotlinx.coroutines.flow.Flow

public interface UserPreferencesStore {
    public val preferences: Flow<UserPreferences>

    public suspend fun selectStack(stackId: String)

    public suspend fun setCardPosition(stackId: String, position: Int)

    public suspend fun setShowBack(showBack: Boolean)

    public suspend fun moveCard(stackId: String, cardCount: Int, delta: Int)

    public suspend fun setWidgetDebugOverlayEnabled(enabled: Boolean)
}
