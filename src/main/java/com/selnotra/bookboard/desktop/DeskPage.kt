/*
 * Five constants with no data; their declaration order fixes each ordinal.
 */
package com.selnotra.bookboard.desktop

// Navigation targets.
internal enum class DeskPage {
    DASHBOARD,
    LIBRARY,
    SEARCH,
    LOGIN,
    ACCOUNT,
}
