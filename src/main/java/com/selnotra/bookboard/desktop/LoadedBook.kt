/*
 * Bundles a book with its parsed content, optional PDF/audio, and progress.
 */
package com.selnotra.bookboard.desktop

internal data class LoadedBook(
    val book: LocalBook,
    val chapters: List<Chapter>,
    val pdf: PdfBook?,
    val audio: AudioTrack?,
    val progress: Progress,
)
