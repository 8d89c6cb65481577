package com.selnotra.bookboard.desktop

/** Shelf layout. */
enum class ShelfView { GRID, LIST }
