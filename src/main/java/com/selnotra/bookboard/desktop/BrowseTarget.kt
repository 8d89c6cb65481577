/*
 * Describes a browse destination; cover and preloaded books are optional, defaulting to none.
 */
package com.selnotra.bookboard.desktop

data class BrowseTarget(
    val title: String,
    val mode: BrowseMode,
    val key: String,
    val categoryType: String,
    val coverUrl: String? = null,
    val books: List<RemoteBook> = emptyList(),
)
