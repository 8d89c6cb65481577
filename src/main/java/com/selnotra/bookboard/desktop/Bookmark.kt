/*
 * Pairs a Place with a text label; equality compares both fields.
 */
package com.selnotra.bookboard.desktop

data class Bookmark(val place: Place, val label: String)
