/*
 * Fetches popular Gutenberg books; a thrown error yields an empty list.
 */
package com.selnotra.bookboard.desktop

internal fun loadFamous(): List<RemoteBook> = runCatching { Catalog.gutenbergPopular() }.getOrDefault(emptyList())
