/*
 * Fetches a remote book's details by delegating to Catalog.bookDetail.
 */
package com.selnotra.bookboard.desktop

internal fun loadBookDetail(book: RemoteBook): BookInfo = Catalog.bookDetail(book)
