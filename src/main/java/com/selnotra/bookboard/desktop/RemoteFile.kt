package com.selnotra.bookboard.desktop

/**
 * One downloadable file attached to a search result: its URL, format and size
 * in bytes.
 */
data class RemoteFile(
    val url: String,
    val format: BookFormat,
    val sizeBytes: Long
)
