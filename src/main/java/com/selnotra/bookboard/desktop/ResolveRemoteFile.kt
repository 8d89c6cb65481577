/*
 * Uses the book's own download when set, else a catalog lookup by source; BOOKBOARD books without
 * one throw IllegalStateException.
 */
package com.selnotra.bookboard.desktop

internal fun resolveRemoteFile(book: RemoteBook): RemoteFile =
    book.download ?: when (book.source) {
        RemoteSource.GUTENBERG -> Catalog.gutenbergFile(book.id)
        RemoteSource.ARCHIVE -> Catalog.archiveFile(book.id)
        RemoteSource.BOOKBOARD -> null
    } ?: error("No EPUB or PDF was found for this book.")
