package com.selnotra.bookboard.desktop

/**
 * Dashboard tabs. [category] is the category type a tab shows; empty = Home.
 */
enum class DashTab(val label: String, val category: String) {
    /**
     * Renaming a constant renames its cache file, which is built from the enum name.
     */
    HOME("Home", ""),
    EBOOKS("Ebooks", "study"),
    NOVELS("Novels", "fun"),
    AUDIOBOOKS("Audiobooks", "notes"),
}
