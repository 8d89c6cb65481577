package com.selnotra.bookboard.desktop

data class LocalBook(
    val path: String,
    val title: String,
    val author: String,
    val format: BookFormat,
    val lastOpened: Long,
    /** True for books kept in the app's own sealed store rather than imported. */
    val downloaded: Boolean,
)
