package com.selnotra.bookboard.desktop

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily

/** State of one open book. */
class ReaderSession(
    book: LocalBook,
    val chapters: List<Chapter>,
    val pdf: PdfBook?,
    val audio: AudioTrack?,
    place: Place,
    bookmarks: List<Bookmark>,
) {

// ── Where you are ─────────────────────────────────────────────────────

var chapter by mutableIntStateOf(place.chapter.coerceIn(0, (chapters.size - 1).coerceAtLeast(0)))
/**
 * Only negatives are clamped here; no upper bound against the chapter's length is applied.
 */
var paragraph by mutableIntStateOf(place.paragraph.coerceAtLeast(0))
/**
 * With no PDF the range is 0 to 0. The floor at 0 keeps an empty PDF from making the range 0..-1,
 * which coerceIn rejects.
 */
var page by mutableIntStateOf(place.page.coerceIn(0, ((pdf?.pageCount ?: 1) - 1).coerceAtLeast(0)))
var zoom by mutableFloatStateOf(1.15f)

// ── PDF ───────────────────────────────────────────────────────────────

var query by mutableStateOf("")
var hitIndex by mutableIntStateOf(0)
var hits by mutableStateOf<List<TextHit>>(emptyList())
var pageImage by mutableStateOf<ImageBitmap?>(null)

/** Background text-search index, one entry per page. */
var indexing by mutableStateOf(false)
private var pageTexts by mutableStateOf<List<String>>(emptyList())

/** The first page of the visible pair (two pages across when [spread]). */
var anchor by mutableIntStateOf(0)

var rotation by mutableIntStateOf(0)
var spread by mutableStateOf(false)

/** One scrolling strip instead of a page at a time. */
var continuous by mutableStateOf(false)

/** See [PdfFit]. */
var fit by mutableStateOf(PdfFit.CUSTOM)

var bookFont by mutableStateOf<FontFamily?>(null)

/** Plain text of the visible page. */
var pagePlain by mutableStateOf("")

/** The second page of the spread. */
var extraImage by mutableStateOf<ImageBitmap?>(null)

/** The page before the visible spread. */
var prevImage by mutableStateOf<ImageBitmap?>(null)

/** Whether the page-thumbnail rail is shown. */
var showThumbs by mutableStateOf(false)

/** Page thumbnails, by page index. */
val thumbs = mutableStateMapOf<Int, ImageBitmap>()

/** The PDF's own table of contents; empty when it has none. */
var outline by mutableStateOf<List<PdfSection>>(emptyList())

// ── Book ──────────────────────────────────────────────────────────────

var book by mutableStateOf(book)

// ── Session ───────────────────────────────────────────────────────────

val marks = mutableStateListOf<Bookmark>().apply { addAll(bookmarks) }

/**
 * Captures the current chapter, paragraph and page.
 */
fun place() = Place(chapter, paragraph, page)

fun close() {
    // Each close is wrapped on its own, so a failure closing the PDF still lets the audio close.
    runCatching { pdf?.close() }
    runCatching { audio?.close() }
}

/** Reading progress within the book, from 0 to 1. */
fun fraction(): Float =
    if (pdf != null) {
        // A PDF with one page or none counts as finished, which also avoids dividing by zero; page
        // 5 of 11 gives 5 / 10 = 0.5.
        if (pdf.pageCount <= 1) 1f else page.toFloat() / (pdf.pageCount - 1)
    } else textProgress(chapters, chapter, paragraph)
}
