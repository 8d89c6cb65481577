package com.selnotra.bookboard.desktop

/** Identity of a bookshelf. */
data class ShelfQuery(val title: String, val categoryId: String, val categoryType: String)
