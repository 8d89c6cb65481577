/*
 * Wraps one open PDFBox document and does each read of it under a lock on that document: text
 * extraction, page rendering, cover export, outline flattening and printing. Construction reads
 * the title, author, creator and subject, and rejects a PDF with no pages. Callers pass zero-based
 * page indexes.
 */
package com.selnotra.bookboard.desktop

import java.awt.image.BufferedImage
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import org.apache.pdfbox.printing.PDFPageable
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Opens and reads a PDF with Apache PDFBox: text is pulled page by page with [PDFTextStripper],
 * and pages are turned into bitmaps with [PDFRenderer].
 */
class PdfBook private constructor(
    private val document: PDDocument,
    fallbackTitle: String,
) : AutoCloseable {

    /**
     * The file form uses the file name without its extension as the fallback title.
     */
    constructor(file: File) : this(openPdf(file), file.nameWithoutExtension)
    constructor(bytes: ByteArray, fallbackTitle: String) : this(openPdf(bytes), fallbackTitle)

    val pageCount: Int = document.numberOfPages
    /**
     * A missing or blank title falls back to fallbackTitle, while author, creator and subject fall
     * back to an empty string.
     */
    val title: String = document.documentInformation?.title?.takeIf { it.isNotBlank() } ?: fallbackTitle
    val author: String = document.documentInformation?.author?.takeIf { it.isNotBlank() }.orEmpty()
    private val creator: String = document.documentInformation?.creator?.takeIf { it.isNotBlank() }.orEmpty()
    private val subject: String = document.documentInformation?.subject?.takeIf { it.isNotBlank() }.orEmpty()

    init {
        // The document is closed here because a throwing constructor leaves the caller no object
        // to close.
        if (pageCount <= 0) {
            document.close()
            throw IllegalStateException("This PDF has no pages.")
        }
    }

    fun text(page: Int): String = synchronized(document) {
        PDFTextStripper().apply {
            // PDFTextStripper counts pages from 1, so page 0 sets start and end to 1 and extracts
            // one page.
            startPage = page + 1
            endPage = page + 1
        }.getText(document).trim()
    }

    fun render(page: Int, dpi: Float): BufferedImage = synchronized(document) {
        // Out-of-range input is clamped: page 12 of a 10-page book renders page 9, and 300 dpi
        // renders at 160.
        PDFRenderer(document).renderImageWithDPI(page.coerceIn(0, pageCount - 1), dpi.coerceIn(36f, 160f))
    }

    /**
     * 28 is below the 36 floor in render, so thumbnails come out at 36 dpi.
     */
    fun thumb(page: Int): BufferedImage =
        render(page, 28f)

    fun thumbnail(): ByteArray {
        // This calls the renderer directly, so 56 dpi is not clamped.
        val image = synchronized(document) { PDFRenderer(document).renderImageWithDPI(0, 56f) }
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(image, "png", out)) throw IllegalStateException("This PDF has no cover.")
        return out.toByteArray()
    }

    fun outline(): List<PdfSection> = synchronized(document) {
        val root = document.documentCatalog?.documentOutline ?: return@synchronized emptyList()
        val out = ArrayList<PdfSection>()
        // If the walk fails, the sections collected before the failure are kept.
        runCatching { walk(out, root) }
        out
    }

    fun details(): String = buildList {
        add(title)
        if (author.isNotBlank()) add(author)
        add("$pageCount pages")
        if (subject.isNotBlank()) add(subject)
        if (creator.isNotBlank()) add(creator)
    }.joinToString("\n")

    fun print() {
        val job = PrinterJob.getPrinterJob()
        job.setPageable(PDFPageable(document))
        // Printing renders the pages, so it holds the document like every other reader of it.
        if (job.printDialog()) synchronized(document) { job.print() }
    }

    override fun close() {
        // Keep document access serialized.
        synchronized(document) { document.close() }
    }

    // Flattens the outline tree depth first; stops descending once 400 entries are collected.
    private fun walk(out: ArrayList<PdfSection>, node: PDOutlineNode) {
        for (item in node.children()) {
            // An unresolvable destination, or a page missing from the page list, gives -1.
            val page = runCatching { item.findDestinationPage(document) }.getOrNull()?.let(document.pages::indexOf) ?: -1
            out += PdfSection(item.title?.trim()?.takeIf { it.isNotBlank() } ?: "Section", page)
            // The limit only stops descent, so siblings are still added and the list can pass 400.
            if (out.size < 400) walk(out, item)
        }
    }
}
