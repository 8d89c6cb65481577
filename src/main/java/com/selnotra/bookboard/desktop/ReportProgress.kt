package com.selnotra.bookboard.desktop

/**
 * Publish download progress as a fraction in 0..1 (or -1 when the size is unknown)
 * and, once the size is known, pass it on to the audio engine.
 */
internal fun AppModel.reportProgress(size: Long, read: Long) {
    // Example: read 250 of size 1000 gives 0.25; reads past size clamp to 1.
    streamProgress = if (size > 0) (read.toFloat() / size.toFloat()).coerceIn(0f, 1f) else -1f
    if (size > 0) audioEngine.noteSize(size)
}
