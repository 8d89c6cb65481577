package com.selnotra.bookboard.desktop

/** Where you are in a book. */
data class Place(val chapter: Int = 0, val paragraph: Int = 0, val page: Int = 0)
