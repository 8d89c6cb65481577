package com.selnotra.bookboard.desktop

/**
 * Any failure reading the outline, or a session without a PDF, yields an empty list.
 */
internal fun loadOutline(session: ReaderSession): List<PdfSection> =
    runCatching { session.pdf?.outline().orEmpty() }.getOrDefault(emptyList())
