/*
 * Declares three leading options, and their order fixes each ordinal.
 */
package com.selnotra.bookboard.desktop

internal enum class PageLeading {
    COMPACT,
    EASY,
    OPEN,
}
