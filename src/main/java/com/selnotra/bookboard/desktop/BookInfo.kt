/*
 * Bundles a RemoteBook with its details; sample may be null, and pages is free text.
 */
package com.selnotra.bookboard.desktop

data class BookInfo(val book: RemoteBook, val description: String, val sample: RemoteFile?, val pages: String, val language: String, val price: Double)
