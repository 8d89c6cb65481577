package com.selnotra.bookboard.desktop

/** Shelf status quick-filter. */
enum class ShelfFilter { ALL, READING, FINISHED, FAVORITES }
