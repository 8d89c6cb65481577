/*
 * Runs one search page request, wrapping any thrown error in a Result.
 */
package com.selnotra.bookboard.desktop

internal fun AppModel.searchPage(source: RemoteSource, text: String, nextPage: Int) =
    runCatching { search(source, text, nextPage) }
