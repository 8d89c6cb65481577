package com.selnotra.bookboard.desktop

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun applyCover(model: AppModel, session: ReaderSession, bytes: ByteArray?) {
    // Covers arriving after another book was opened are dropped; null clears.
    if (model.reader === session) model.audioCoverBytes = bytes
}

/** Download a book's cover (if any), cache it under both [target] and [play], and
 * publish the bytes on the main thread. */
internal suspend fun AppModel.applyCover(book: RemoteBook, target: File, play: File) {
    // Without a cover URL nothing is fetched, cached or published.
    val url = book.coverUrl ?: return
    fetchCover(url)?.let { bytes ->
        Covers.write(store.dir, target.absolutePath, bytes)
        Covers.write(store.dir, play.absolutePath, bytes)
        // Publish only after both cache copies are written; a null fetch skips all three.
        withContext(Dispatchers.Main) { setCoverBytes(bytes) }
    }
}
