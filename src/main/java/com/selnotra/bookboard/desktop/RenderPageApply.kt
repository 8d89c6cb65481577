/*
 * Writes render results into the session only on the Main dispatcher, so UI state changes on one
 * thread.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Publish a rendered page on the UI thread, ignoring stale renders. */
internal suspend fun renderPageApply(
    gen: Int, model: AppModel, session: ReaderSession,
    image: ImageBitmap?, next: ImageBitmap?, prev: ImageBitmap?, plain: String,
) {
    withContext(Dispatchers.Main) {
        // A changed renderGen or a different reader instance marks the request stale, and then
        // nothing is written.
        if (gen != model.renderGen || model.reader !== session) return@withContext
        session.pageImage = image
        session.extraImage = next
        session.prevImage = prev
        session.pagePlain = plain
    }
}
