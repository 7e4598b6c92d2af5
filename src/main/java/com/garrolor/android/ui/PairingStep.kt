/*
 * Names the screens of the pairing flow; PairingUiState begins at LOADING.
 */
package com.garrolor.android.ui

enum class PairingStep { LOADING, WELCOME, PLUGIN, PREPARING_CODE, CODE, CONNECTED }
