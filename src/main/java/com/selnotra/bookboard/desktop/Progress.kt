/*
 * Holds a book's saved place, bookmarks, last-opened time and read fraction.
 */
package com.selnotra.bookboard.desktop

data class Progress(
    val place: Place = Place(),
    val bookmarks: List<Bookmark> = emptyList(),
    val lastOpened: Long = 0L,
    val fraction: Float = 0f,
)
