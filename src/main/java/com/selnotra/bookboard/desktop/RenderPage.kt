/*
 * Renders a PDF page, any neighbours the layout shows, and its text, then passes everything to
 * renderPageApply; each failed render becomes a null image.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.toComposeImageBitmap

internal suspend fun renderPage(
    pdf: PdfBook,
    session: ReaderSession,
    model: AppModel,
    gen: Int,
    page: Int,
    continuous: Boolean,
    spread: Boolean,
    rotation: Int,
) {
    // Single-page view renders at a higher DPI than spread or continuous layouts.
    val dpi = if (continuous || spread) 110f else 130f
    val image = runCatching {
        pdf.render(page, dpi).rotateImage(rotation).toComposeImageBitmap()
    }.getOrNull()
    // The next page is rendered only for spread or continuous layouts and only if it exists: with
    // 10 pages, page 9 gets none.
    val next = if ((spread || continuous) && page + 1 < pdf.pageCount) {
        runCatching { pdf.render(page + 1, dpi).rotateImage(rotation).toComposeImageBitmap() }.getOrNull()
    } else {
        null
    }
    val prev = if (continuous && page > 0) {
        runCatching { pdf.render(page - 1, dpi).rotateImage(rotation).toComposeImageBitmap() }.getOrNull()
    } else {
        null
    }
    // If text extraction fails the text becomes an empty string, and the images are still
    // published.
    val plain = runCatching { pdf.text(page) }.getOrDefault("")
    renderPageApply(gen, model, session, image, next, prev, plain)
}
