package com.selnotra.bookboard.desktop

/** Shelf sort options. */
enum class ShelfSort { RECENT, TITLE, AUTHOR, ADDED }
