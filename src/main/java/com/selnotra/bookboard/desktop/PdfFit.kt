package com.selnotra.bookboard.desktop

/** How a page is fitted to the view. */
enum class PdfFit { CUSTOM, WIDTH, PAGE }
