package com.selnotra.bookboard.desktop

/** Publish a book's cover art. */
internal fun AppModel.setCoverBytes(bytes: ByteArray) {
    // Replaces the current cover; applyCover calls this on the main thread.
    audioCoverBytes = bytes
}
