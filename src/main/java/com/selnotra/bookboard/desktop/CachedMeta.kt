/*
 * Holds a title, an author and an mtime, plus an edited flag defaulting false.
 */
package com.selnotra.bookboard.desktop

data class CachedMeta(
    val title: String,
    val author: String,
    val mtime: Long,
    val edited: Boolean = false,
)
