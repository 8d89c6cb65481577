package com.selnotra.bookboard.desktop

/** How much space comes between paragraphs. */
enum class ParagraphGap { TIGHT, NORMAL, RELAXED }
