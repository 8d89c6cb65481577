package com.selnotra.bookboard.desktop

import java.io.File
import java.io.RandomAccessFile

import kotlin.text.Charsets

/** Read the paths in the open-queue file and clear it, under a lock. */
private fun drainOpenQueue(queue: File): List<File> {
    if (!queue.isFile || queue.length() == 0L) return emptyList()
    val text = runCatching {
        RandomAccessFile(queue, "rw").use { raf ->
            raf.channel.lock().use {
                // Checked again under the lock, since another process may have drained the queue
                // meanwhile.
                if (raf.length() == 0L) return emptyList()
                val bytes = ByteArray(raf.length().toInt())
                raf.seek(0)
                raf.readFully(bytes)
                // Emptying the file while still locked hands each queued path to one reader only.
                raf.setLength(0)
                String(bytes, Charsets.UTF_8)
            }
        }
    }.getOrNull() ?: ""
    // Blank lines and paths that no longer name a regular file are dropped.
    return text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        .map(::File).filter { it.isFile }
}
/**
 * Are two places the same spot? PDFs compare by page, other books by
 * chapter and paragraph.
 */
private fun samePlace(a: Place, b: Place, pdf: Boolean): Boolean =
    if (pdf) a.page == b.page
    else a.chapter == b.chapter && a.paragraph == b.paragraph

/** A readable name for where a bookmark points. */
private fun bookmarkLabel(session: ReaderSession): String =
    if (session.pdf != null) "Page ${session.page + 1}"
    else session.chapters.getOrNull(session.chapter)?.title ?: "Bookmark"
