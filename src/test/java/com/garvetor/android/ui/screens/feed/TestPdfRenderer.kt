/*
 * The page size and the rendered bitmap live in companion fields shared by every renderer and
 * page. A test therefore sets pageWidth and pageHeight before the app opens a document, and reads
 * rendered afterwards.
 */
package com.garvetor.android.ui.screens.feed

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's part of PdfRenderer, which Robolectric lacks: every document has one page of
 * pageWidth x pageHeight points, and rendering keeps the bitmap it was given.
 */
@Implements(PdfRenderer::class)
class TestPdfRenderer {
    /**
     * Robolectric injects the real renderer, which openPage passes on to each Page.
     */
    @RealObject private lateinit var renderer: PdfRenderer

    /**
     * The descriptor is ignored, so any bytes open as a document.
     */
    @Implementation protected fun __constructor__(input: ParcelFileDescriptor) {}

    @Implementation protected fun getPageCount() = 1

    /**
     * Builds a Page through reflection because its constructor is not public; Page's own
     * __constructor__ intercepts that call.
     */
    @Implementation protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation protected fun close() {}

    @Implements(PdfRenderer.Page::class)
    class Page {
        @Implementation protected fun __constructor__(renderer: PdfRenderer, index: Int) {}

        @Implementation protected fun getWidth() = pageWidth

        @Implementation protected fun getHeight() = pageHeight

        /**
         * Nothing is drawn; the kept bitmap's size shows what dimensions the app asked for.
         */
        @Implementation protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) { rendered = destination }

        @Implementation protected fun close() {}
    }

    companion object {
        var pageWidth = 0
        var pageHeight = 0
        var rendered: Bitmap? = null
    }
}
