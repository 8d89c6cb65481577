package com.selnotra.bookboard.desktop

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Stream [file] into [play], seal it as [target] and signal [hold]; a failure is
 *  recorded in [hold] and rethrown. */
internal suspend fun AppModel.downloadStream(play: File, file: RemoteFile, target: File, book: RemoteBook, hold: StreamHold): Job {
    try {
        Downloader.stream(play, file) { done, total ->
            val size = if (total > 0) total else if (file.sizeBytes > 0) file.sizeBytes else -1L
            if (size > 0) hold.expected = size
            // Launched so the callback returns without waiting for the progress update.
            scope.launch { reportProgress(size, done) }
        }
        Vault.seal(store.dir, target, play, BookFormat.MP3, book.title, book.author)
        // done is set only after sealing finishes.
        hold.done = true
        return scope.launch { afterDownload(target, book, play) }
    } catch (e: Exception) {
        // error is set before done, so anyone seeing done can check error.
        hold.error = e
        hold.done = true
        throw e
    }
}
