package com.selnotra.bookboard.desktop

/** One entry of the PDF's own outline/bookmark tree, resolved to a page index (-1 if unknown). */
data class PdfSection(val title: String, val page: Int)
