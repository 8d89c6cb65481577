package com.selnotra.bookboard.desktop

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Download a book's cover (if any), cache it under both [target] and [play], and
 * publish the bytes on the main thread. */
private suspend fun AppModel.applyCover(book: RemoteBook, target: File, play: File) {
    // Without a cover URL nothing is fetched, cached or published.
    val url = book.coverUrl ?: return
    fetchCover(url)?.let { bytes ->
        Covers.write(store.dir, target.absolutePath, bytes)
        Covers.write(store.dir, play.absolutePath, bytes)
        // Publish only after both cache copies are written; a null fetch skips all three.
        withContext(Dispatchers.Main) { setCoverBytes(bytes) }
    }
}
