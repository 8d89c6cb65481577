package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.Color

/** The colour set used to draw the app. */
data class Palette(
    val bg: Color,
    val card: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color,
    val onAccent: Color,
)
