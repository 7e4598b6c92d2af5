/*
 * Builds the UI state of the main screen and turns UI actions into stored preference changes. It
 * combines the card library, the stored preferences, the chosen page and short-lived messages into
 * one `AppUiState`. Each action that writes preferences then calls `widgetRefresher.refresh()`, so
 * the widget follows the same selection as the app. A startup collector writes corrected values
 * back into the preferences when the stored stack or debug flag no longer fits.
 */
package com.garrolor.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garrolor.android.cards.CardLibraryRepository
import com.garrolor.android.cards.CardNavigation
import com.garrolor.android.preferences.UserPreferencesStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * `ownerDebugAllowed` is fixed for the life of the instance and limits the debug page, the overlay
 * flag and the stored overlay preference.
 */
class AppViewModel(
    library: CardLibraryRepository,
    private val preferences: UserPreferencesStore,
    private val widgetRefresher: WidgetRefresher,
    private val ownerDebugAllowed: Boolean,
) : ViewModel() {
    /**
     * This is the page the user asked for, which can differ from the page shown, because `state`
     * replaces DEBUG with LIBRARY when debugging is not allowed.
     */
    private val page = MutableStateFlow(AppPage.LIBRARY)
    /**
     * These values live only in memory and are not written to preferences.
     */
    private val transientState = MutableStateFlow(TransientState())

    /**
     * `WhileSubscribed(5_000)` keeps the upstream flows collected for five seconds after the last
     * subscriber leaves. Until the first combined value arrives, `state.value` is the default
     * `AppUiState()`, so actions that read it may see no active stack.
     */
    val state: StateFlow<AppUiState> = combine(
        library.stacks,
        preferences.preferences,
        page,
        transientState,
    ) { stacks, prefs, currentPage, currentTransient ->
        val activeStack = CardNavigation.activeStack(stacks, prefs.activeStackId)
        // With no active stack the size passed is 0, so the position is normalized against an
        // empty list and `activeCard` becomes null.
        val position = CardNavigation.normalizedPosition(prefs.cardPosition, activeStack?.cards?.size ?: 0)
        // This guard means a DEBUG value in `page` can never reach the screen without permission.
        val visiblePage = if (currentPage == AppPage.DEBUG && !ownerDebugAllowed) AppPage.LIBRARY else currentPage
        AppUiState(
            false,
            activePage = visiblePage,
            stacks = stacks,
            activeStack = activeStack,
            activeCard = activeStack?.cards?.getOrNull(position),
            cardPosition = position,
            showBack = prefs.showBack && activeStack?.cards?.getOrNull(position)?.back != null,
            ownerDebugAvailable = ownerDebugAllowed,
            debugOverlayEnabled = ownerDebugAllowed && prefs.widgetDebugOverlayEnabled,
            pinRequestSent = currentTransient.pinRequestSent,
            showManualPinHelp = currentTransient.showManualPinHelp,
            message = currentTransient.message,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppUiState())

    init {
        // Keeps stored preferences consistent with the library and the debug permission.
        viewModelScope.launch {
            // Each write below changes the preferences and makes this collector run again. After
            // the stored value matches, neither condition holds, so the writes stop.
            combine(library.stacks, preferences.preferences) { stacks, prefs -> stacks to prefs }
                .collect { (stacks, prefs) ->
                    if (!ownerDebugAllowed && prefs.widgetDebugOverlayEnabled) {
                        preferences.setWidgetDebugOverlayEnabled(false)
                        widgetRefresher.refresh()
                    }
                    // If the stored stack id no longer resolves to itself, the resolved stack's id
                    // is persisted so the widget reads the same stack.
                    val fallback = CardNavigation.activeStack(stacks, prefs.activeStackId)
                    if (fallback != null && fallback.id != prefs.activeStackId) {
                        preferences.selectStack(fallback.id)
                        widgetRefresher.refresh()
                    }
                }
        }
    }

    fun onPinRequestResult(sentToSystem: Boolean) {
        // Success and failure are mutually exclusive: one clears the manual help flag and the
        // other sets it, and each replaces the message.
        transientState.value = if (sentToSystem) {
            transientState.value.copy(
                pinRequestSent = true,
                showManualPinHelp = false,
                message = "Подтвердите добавление в системном окне Android.",
            )
        } else {
            transientState.value.copy(
                pinRequestSent = false,
                showManualPinHelp = true,
                message = "Добавьте виджет вручную по инструкции ниже.",
            )
        }
    }

    fun openLibrary() {
        page.value = AppPage.LIBRARY
        clearMessage()
    }

    fun openSettings() {
        page.value = AppPage.SETTINGS
        clearMessage()
    }

    fun openWidgetGuide() {
        page.value = AppPage.WIDGET_GUIDE
        // Unlike the other navigation actions, this resets all transient fields, including the pin
        // flags, not just the message.
        transientState.value = TransientState()
    }

    fun openDebug() {
        page.value = if (ownerDebugAllowed) AppPage.DEBUG else AppPage.LIBRARY
        clearMessage()
    }

    fun selectStack(stackId: String) {
        viewModelScope.launch {
            preferences.selectStack(stackId)
            widgetRefresher.refresh()
        }
    }

    fun moveCard(delta: Int) {
        // This reads the current snapshot, so a tap before the first combined emission is ignored.
        val stack = state.value.activeStack ?: return
        viewModelScope.launch {
            // The card count is passed so the store can bound the new position for this stack.
            preferences.moveCard(stack.id, stack.cards.size, delta)
            widgetRefresher.refresh()
        }
    }

    fun selectCard(position: Int) {
        val stack = state.value.activeStack ?: return
        // The index is checked against the snapshot's cards. For example, with 3 cards, position 3
        // is dropped.
        if (position !in stack.cards.indices) return
        viewModelScope.launch {
            preferences.setCardPosition(stack.id, position)
            widgetRefresher.refresh()
        }
    }

    fun flipCard() {
        val current = state.value
        // Cards without a back are never flipped. The toggle is based on the derived `showBack`,
        // which is already false for such cards.
        current.activeCard?.back ?: return
        viewModelScope.launch {
            preferences.setShowBack(!current.showBack)
            widgetRefresher.refresh()
        }
    }

    fun setWidgetDebugOverlayEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // The AND means true is stored only when debugging is allowed.
            preferences.setWidgetDebugOverlayEnabled(ownerDebugAllowed && enabled)
            widgetRefresher.refresh()
        }
    }

    private fun clearMessage() {
        transientState.value = transientState.value.copy(message = null)
    }

    private data class TransientState(
        val pinRequestSent: Boolean = false,
        val showManualPinHelp: Boolean = false,
        val message: String? = null,
    )

    companion object {
        fun factory(
            library: CardLibraryRepository,
            preferences: UserPreferencesStore,
            widgetRefresher: WidgetRefresher,
            ownerDebugAllowed: Boolean,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory always builds an `AppViewModel`, whatever
            // `modelClass` is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AppViewModel(library, preferences, widgetRefresher, ownerDebugAllowed) as T
        }
    }
}
