/*
 * Installs finished search hits and jumps to the first, unless another book is open or the query
 * changed.
 */
package com.selnotra.bookboard.desktop

internal fun applyHits(model: AppModel, session: ReaderSession, text: String, hits: ArrayList<TextHit>) {
    if (model.reader === session && session.query.trim() == text) {
        session.hits = hits
        session.hitIndex = 0
        session.indexing = false
        model.jumpToHit()
    }
}
