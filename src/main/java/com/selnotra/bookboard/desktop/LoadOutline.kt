package com.selnotra.bookboard.desktop

/**
 * Any failure reading the outline yields an empty list.
 */
internal fun loadOutline(session: ReaderSession): List<PdfSection> =
    runCatching { session.pdf.outline() }.getOrDefault(emptyList())
