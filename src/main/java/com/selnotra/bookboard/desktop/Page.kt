package com.selnotra.bookboard.desktop

/** A fetched response: status code, body and any redirect location. */
internal data class Page(val code: Int, val body: String, val location: String?)
