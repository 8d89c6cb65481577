package com.selnotra.bookboard.desktop

/**
 * A page of search hits plus a `hasMore` flag telling whether further pages
 * are available.
 */
data class RemotePage(
    val hits: List<RemoteBook>,
    val hasMore: Boolean
)
