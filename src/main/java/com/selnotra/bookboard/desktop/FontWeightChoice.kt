/*
 * Three weight options with no data; their declaration order fixes each ordinal.
 */
package com.selnotra.bookboard.desktop

internal enum class FontWeightChoice {
    REGULAR,
    MEDIUM,
    BOLD,
}
