/*
 * Holds the dark color palette as one singleton of Compose colors and a three-stop linear
 * gradient, so screens share these values instead of writing color literals.
 */
package com.tortadex.analytics

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * As an object, each val is built once on first access and shared by every caller, so changing one
 * value restyles every screen that reads it.
 */
object Z {
    val bg        = Color(0xFF091321)   // фон экрана
    val navy      = Color(0xFF07111F)   // navy
    val panel     = Color(0xFF0E1C2F)   // поверхность карточки
    val panelDeep = Color(0xFF0B1829)
    val line      = Color(0xFF263A55)   // границы
    val text      = Color(0xFFF3F6FC)   // основной текст
    val muted     = Color(0xFFA6B4C7)
    val muted2    = Color(0xFF8DA3C2)
    val blue      = Color(0xFF0052FF)   // основной брендовый синий
    val blueLight = Color(0xFF84BAFF)
    val eyebrow   = Color(0xFF9CC6FF)
    val iconBg    = Color(0xFF142F53)
    val iconBorder= Color(0xFF254970)
    val iconTint  = Color(0xFF87BBFF)
    val tag       = Color(0xFF86A7D0)   // тег KPI
    /**
     * secondary, secondaryBorder and secondaryText work as a set for secondary buttons: fill,
     * outline and label text.
     */
    val secondary = Color(0xFF17263C)   // вторичные кнопки
    val secondaryBorder = Color(0xFF30435F)
    val secondaryText = Color(0xFFDCE6F6)
    val badgeBg = Color(0xFF152B47)     // бейдж серии
    val badgeBorder = Color(0xFF294563)
    val badgeText = Color(0xFFB7CDE9)
    val chipActive = Color(0xFF1A3F73)  // активный таб
    val chipActiveBorder = Color(0xFF406DAA)
    val green     = Color(0xFF64D4AE)
    val red       = Color(0xFFFF9B9D)

    /** Тёмный градиент заголовка бренда */
    val hero = Brush.linearGradient(
        listOf(
            Color(0xFF102A4C),
            Color(0xFF0E1B30),
            Color(0xFF0C1B2B)
        )
    )
    val heroBorder = Color(0xFF244366)
}
