/*
 * Loads each shelf of a tab concurrently, returning rows in query order.
 */
package com.selnotra.bookboard.desktop

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Resolve every shelf concurrently. */
suspend fun loadShelfRows(tab: DashTab): List<DashRow?> =
    coroutineScope {
        // Nulls stay in the list for empty or failed shelves.
        shelfQueries(tab).map { s -> async { loadShelfRow(s) } }.awaitAll()
    }
