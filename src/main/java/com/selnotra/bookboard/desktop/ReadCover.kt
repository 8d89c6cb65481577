/*
 * Reads the session's cached cover, then publishes it on the main thread through applyCover, which
 * skips stale sessions.
 */
package com.selnotra.bookboard.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readCover(model: AppModel, session: ReaderSession) {
    val bytes = Covers.read(model.store.dir, session.book.path)
    withContext(Dispatchers.Main) { applyCover(model, session, bytes) }
}
