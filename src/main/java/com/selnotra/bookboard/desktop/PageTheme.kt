package com.selnotra.bookboard.desktop

/** The reading surface's colour themes. */
internal enum class PageTheme {
    /**
     * Declaration order fixes ordinals and entries order, so add new values at the end.
     */
    PAPER,
    SEPIA,
    SLATE,
    NIGHT,
    INK,
    CUSTOM,
}
