package com.selnotra.bookboard.desktop

internal fun applyCover(model: AppModel, session: ReaderSession, bytes: ByteArray?) {
    // Covers arriving after another book was opened are dropped; null clears.
    if (model.reader === session) model.audioCoverBytes = bytes
}
