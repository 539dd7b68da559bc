package com.tortadex.analytics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * How large page previews may be rendered. MainActivity reports whether it is in the foreground and
 * when the system asks to trim memory; the viewers restart their rendering when reduced changes.
 */
object PreviewMemory {
    /** Coming back to the foreground restores full-size previews. */
    @Volatile
    var foreground = false
        set(value) {
            field = value
            if (value) reduced = false
        }

    var reduced by mutableStateOf(false)

    /** The long edge of a rendered page in pixels; "Чётче" doubles it, low memory halves it. */
    fun edge(high: Boolean): Int = (if (high) 2400 else 1200) / (if (reduced) 2 else 1)
}
