package com.tortadex.analytics

import androidx.compose.ui.graphics.Color

/**
 * Colours for one severity level: chip fill, text or icon ink, and bar.
 */
data class Severity(
    val label: String,
    val chip: Color,    // фон чипа
    val ink: Color,     // цвет текста/иконки
    val bar: Color,     // полоса
)
