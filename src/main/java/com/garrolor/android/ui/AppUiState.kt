package com.garrolor.android.ui

import com.garrolor.android.cards.LocalCard
import com.garrolor.android.cards.LocalStack

/**
 * Defaults describe the state before the library and preferences are read: loading, no stacks.
 */
data class AppUiState(
    val loading: Boolean = true,
    val activePage: AppPage = AppPage.LIBRARY,
    val stacks: List<LocalStack> = emptyList(),
    val activeStack: LocalStack? = null,
    val activeCard: LocalCard? = null,
    val cardPosition: Int = 0,
    val showBack: Boolean = false,
    val ownerDebugAvailable: Boolean = false,
    val debugOverlayEnabled: Boolean = false,
    val pinRequestSent: Boolean = false,
    val showManualPinHelp: Boolean = false,
    val message: String? = null,
)
