package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders up to six missing thumbnails near the given page and attaches them on Main if the session is still the open reader. */
internal suspend fun AppModel.loadThumbsJob(
    center: Int,
    pdf: PdfBook,
    session: ReaderSession
) {
    // Scans from 4 pages back to 12 ahead and takes at most six in-range pages that have no
    // thumbnail yet.
    val want = (center - 4..center + 12)
        .filter { it in 0 until pdf.pageCount && session.thumbs[it] == null }
        .take(6)
    val made = want.map { page ->
        page to runCatching { pdf.thumb(page).toComposeImageBitmap() }.getOrNull()
    }
    withContext(Dispatchers.Main) {
        // Another session may be open by now, and then these images are dropped.
        if (reader !== session) return@withContext
        for ((page, image) in made) image?.let { session.thumbs[page] = it }
    }
}
