/*
 * Declares three width options, and their order fixes each ordinal.
 */
package com.selnotra.bookboard.desktop

internal enum class PageWidth {
    NARROW,
    COMFORT,
    WIDE,
}
