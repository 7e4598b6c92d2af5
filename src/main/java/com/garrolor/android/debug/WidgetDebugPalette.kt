/*
 * Fixed ARGB colors, with alpha in the top byte, that tint widget regions in debug overlays.
 */
package com.garrolor.android.debug

import androidx.compose.ui.graphics.Color

/**
 * Fixed semi-transparent debug colors.
 */
object WidgetDebugPalette {
    val textArea = Color(0x4200BCD4)
    val bottomBar = Color(0x424CAF50)
    val padding = Color(0x66FFC107)
    val buttons = Color(0x66E91E63)
}
