/*
 * Renders one 1-based page of a PDF file into a white bitmap scaled to PreviewMemory's edge size,
 * and returns it with the page count. The descriptor, renderer and page are all closed on the way
 * out.
 */
package com.tortadex.analytics

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

internal fun renderPreviewPage(
    current: File,
    number: Int,
    highQuality: Boolean,
): Pair<Bitmap, Int> {
    val descriptor = ParcelFileDescriptor.open(current, ParcelFileDescriptor.MODE_READ_ONLY)
    // PdfRenderer closes the descriptor, except when its constructor throws.
    return runCatching { PdfRenderer(descriptor) }.onFailure { descriptor.close() }.getOrThrow().use { renderer ->
        val total = renderer.pageCount
        // A number outside 1..total throws IllegalArgumentException before any page is opened.
        require(number in 1..total)
        renderer.openPage(number - 1).use { page ->
            val scale = PreviewMemory.edge(highQuality).toFloat() / maxOf(page.width, page.height)
            // The longer side is fitted to the edge, so a 600x800 page with edge 1600 gives a
            // 1200x1600 bitmap.
            Bitmap.createBitmap(
                (page.width * scale).toInt().coerceAtLeast(1),
                (page.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            ).apply {
                // Unpainted areas show white instead of transparent.
                eraseColor(Color.WHITE)
                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }.run { displayBitmap(this) } to total
        }
    }
}
