/*
 * Robolectric shadows that back PdfRenderer and its pages with pdfbox, so report screens can
 * render in JVM tests. The renderer shadow loads the whole file into a PDDocument when it is
 * constructed. Each page made by openPage finds that document through Shadow.extract on its owner,
 * so pages must be drawn before the renderer is closed. Sizes come from each page's media box, and
 * rendering scales the page to the bitmap's width.
 */
package com.tortadex.analytics

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Test stand-in for Android's PdfRenderer, which Robolectric cannot run (its ParcelFileDescriptor.detachFd
 * needs Android's libcore and fails with NoSuchMethodError): pdfbox reads the file and draws the pages.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var document: PDDocument
    private lateinit var input: ParcelFileDescriptor

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // Reads all of the descriptor's bytes into memory; the descriptor itself stays open until
        // close.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }
    @Implementation fun getPageCount(): Int = document.numberOfPages
    @Implementation fun openPage(index: Int): PdfRenderer.Page {
        // An out-of-range index fails with IllegalArgumentException.
        require(index in 0 until document.numberOfPages)
        // Calls Page's constructor reflectively with the real renderer, which Robolectric hands to
        // ShadowPdfPage's __constructor__.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java, from(PdfRenderer::class.java, real), from(Int::class.javaPrimitiveType, index))
    }
    @Implementation fun close() { document.close(); input.close() }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation fun __constructor__(owner: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(owner).document
        this.index = index
    }
    /**
     * Media box sizes are in PDF points and are truncated to Int.
     */
    @Implementation fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()
    @Implementation fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()
    @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The scale is the bitmap width over the page width, for example 1200 px over 600 points
        // gives 2.0; clip, transform and mode are ignored.
        val image = PDFRenderer(document).renderImage(index, bitmap.width / getWidth().toFloat())
        // Copies only the overlap of image and bitmap, so a taller page or a pixel lost to
        // rounding stays in bounds.
        val width = minOf(bitmap.width, image.width); val height = minOf(bitmap.height, image.height)
        // getRGB returns ARGB ints row by row with stride width, and setPixels reads them with the
        // same stride.
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height)
    }
    /**
     * Closes nothing, because the shared document is closed only by the renderer.
     */
    @Implementation fun close() {}
}
