/*
 * Holds one remote search result with its source, display fields, lock flag and optional download.
 */
package com.selnotra.bookboard.desktop

/** One search hit, before download. */
data class RemoteBook(
    val source: RemoteSource,
    /** Source-specific id. */
    val id: String,
    val title: String,
    val author: String,
    val detail: String,
    val coverUrl: String?,
    val locked: Boolean,
    val download: RemoteFile? = null,
) {
    /**
     * Prefixing the source name keeps equal ids from different sources apart, e.g. "A:7".
     */
    val key get() = "${source.name}:$id"
}
