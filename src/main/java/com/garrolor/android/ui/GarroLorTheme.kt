/*
 * Supplies the app's Material 3 theme, picking the light or dark color scheme from the system
 * dark-mode setting and passing content through unchanged.
 */
package com.garrolor.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these five roles are set; every other color role keeps the Material 3 default for its
 * scheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF3658D4),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE2FF),
    onPrimaryContainer = Color(0xFF0A1A5E),
    secondary = Color(0xFF006B5D),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFB8C3FF),
    onPrimary = Color(0xFF05258B),
    primaryContainer = Color(0xFF1D3FAC),
    onPrimaryContainer = Color(0xFFDDE2FF),
    secondary = Color(0xFF4EDBC3),
)

@Composable
fun GarroLorTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so the scheme changes when the system
    // setting changes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
