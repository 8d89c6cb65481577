/*
 * Thirteen glyph identifiers with no data; their declaration order fixes each ordinal.
 */
package com.selnotra.bookboard.desktop

internal enum class Glyph {
    BACK,
    SEARCH,
    MARK,
    MARKS,
    LIST,
    TUNE,
    LEFT,
    RIGHT,
    PLUS,
    MINUS,
    CLOSE,
    PLAY,
    PAUSE,
}
