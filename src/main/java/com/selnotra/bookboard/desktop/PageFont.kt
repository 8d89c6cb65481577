package com.selnotra.bookboard.desktop

/** The body fonts a reader can choose from. */
internal enum class PageFont {
    /**
     * Declaration order fixes ordinals and entries order, so add new values at the end.
     */
    SERIF,
    SANS,
    MONO,
    BOOK,
}
