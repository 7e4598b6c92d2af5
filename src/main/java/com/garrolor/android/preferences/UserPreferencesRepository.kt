/*
 * Reading state comes out of a Preferences DataStore as a flow of UserPreferences, and the write
 * methods change it. Reads go through preferences, which turns an IOException into empty stored
 * values so the defaults apply. Each write runs as one atomic edit. setCardPosition and moveCard
 * act only when the given stack is still the active one, and every position change also sets the
 * back-face flag to false. selectStack resets both the position and the flag.
 */
package com.garrolor.android.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.garrolor.android.cards.CardNavigation
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate caches a single DataStore for this file name, so every repository instance shares
 * it.
 */
private val Context.garroLorPreferences: DataStore<Preferences> by preferencesDataStore(name = "gpt_cards_user")

/**
 * Stores the user's reading position and widget settings in DataStore.
 */
class UserPreferencesRepository(context: Context) : UserPreferencesStore {
    private val dataStore: DataStore<Preferences> = context.applicationContext.garroLorPreferences

    override val preferences: Flow<UserPreferences> = dataStore.data
        .catch { error ->
            if (error is IOException) {
                // An unreadable file yields empty values, so the map below falls back to defaults
                // instead of ending the flow; other errors still propagate.
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map { preferences ->
            UserPreferences(
                activeStackId = preferences[ACTIVE_STACK_ID],
                cardPosition = preferences[CARD_POSITION] ?: 0,
                showBack = preferences[SHOW_BACK] ?: false,
                widgetDebugOverlayEnabled = preferences[WIDGET_DEBUG_OVERLAY_ENABLED] ?: false,
            )
        }

    override suspend fun selectStack(stackId: String) {
        dataStore.edit { preferences ->
            preferences[ACTIVE_STACK_ID] = stackId
            // Switching stacks always starts at the first card, front side up.
            preferences[CARD_POSITION] = 0
            preferences[SHOW_BACK] = false
        }
    }

    override suspend fun setCardPosition(
        stackId: String,
        position: Int,
    ) {
        dataStore.edit { preferences ->
            if (preferences[ACTIVE_STACK_ID] == stackId) {
                preferences[CARD_POSITION] = position
                preferences[SHOW_BACK] = false
            }
        }
    }

    override suspend fun moveCard(
        stackId: String,
        cardCount: Int,
        delta: Int,
    ) {
        // With no cards there is no valid position, so the stored one is left untouched.
        if (cardCount <= 0) {
            return
        }

        dataStore.edit { preferences ->
            if (preferences[ACTIVE_STACK_ID] == stackId) {
                val currentPosition = preferences[CARD_POSITION] ?: 0
                // The new index comes from CardNavigation.movedPosition, and the current position
                // is read inside the same edit, so concurrent moves don't lose updates.
                preferences[CARD_POSITION] = CardNavigation.movedPosition(
                    position = currentPosition,
                    cardCount = cardCount,
                    delta = delta,
                )
                preferences[SHOW_BACK] = false
            }
        }
    }

    override suspend fun setShowBack(showBack: Boolean) {
        dataStore.edit { preferences ->
            preferences[SHOW_BACK] = showBack
        }
    }

    override suspend fun setWidgetDebugOverlayEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[WIDGET_DEBUG_OVERLAY_ENABLED] = enabled
        }
    }

    private companion object {
        val ACTIVE_STACK_ID = stringPreferencesKey("active_stack_id")
        val CARD_POSITION = intPreferencesKey("card_position")
        val SHOW_BACK = booleanPreferencesKey("show_back")
        val WIDGET_DEBUG_OVERLAY_ENABLED = booleanPreferencesKey("widget_debug_overlay_enabled")
    }
}
