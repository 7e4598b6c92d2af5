/*
 * Immutable snapshot of the pairing screen; its defaults describe LOADING with an empty code, no
 * messages and no busy flag.
 */
package com.garrolor.android.ui

data class PairingUiState(
    val step: PairingStep = PairingStep.LOADING,
    val code: String = "",
    val secondsRemaining: Long = 0,
    val busy: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val demoMode: Boolean = false,
)
