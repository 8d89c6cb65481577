package com.selnotra.bookboard.desktop

/** A paged remote result set. */
data class Section(
    val hits: List<RemoteBook> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loading: Boolean = false,
)
