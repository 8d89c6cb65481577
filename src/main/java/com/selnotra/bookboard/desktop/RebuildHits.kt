package com.selnotra.bookboard.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Pages are scanned in order; pages whose text fails count as empty.
 */
internal suspend fun CoroutineScope.rebuildHits(model: AppModel, pdf: PdfBook, session: ReaderSession, text: String) {
    val hits = ArrayList<TextHit>()
    for (page in 0 until pdf.pageCount) {
        // Give up once the job is cancelled, another book is open or the query has changed.
        if (!isActive || model.reader !== session || session.query.trim() != text) return
        runCatching { pdf.text(page) }.getOrDefault("")
            .let { findPageHits(listOf(it), text) }
            .forEach { hit -> if (hits.size < 300) hits += hit.copy(page = page) }
        // At most 300 hits are collected.
        if (hits.size >= 300) break
    }
    // An early return never applies partial hits; the capped list is applied.
    withContext(Dispatchers.Main) { applyHits(model, session, text, hits) }
}
