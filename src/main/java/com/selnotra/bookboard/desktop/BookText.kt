/*
 * Turns a local or downloaded book file into what the reader shows. loadBook hands PDF and MP3 to
 * their own types and sends every other format through readChapters, which picks a parser by
 * format. Each text parser feeds paragraphs, headings and pictures into one Chapters collector,
 * which decides where chapters break and how untitled ones are named; finish() must be called to
 * flush the last chapter. Markup formats share the addHtml tree walk, and TXT, Markdown, RTF and
 * PalmDOC share plainChapters. Parsers throw IllegalStateException with a message meant for the
 * reader, and loadBook turns any other failure into a general one.
 */
package com.selnotra.bookboard.desktop

import com.github.junrar.Archive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.Base64
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.rtf.RTFEditorKit
import org.apache.tika.parser.microsoft.chm.ChmExtractor
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeFilter
import org.jsoup.select.NodeTraversor

/** Opens a book for the reader: chapters for text formats, a [PdfBook] for PDF, an [AudioTrack] for MP3. */
internal fun AppModel.loadBook(file: File, known: LocalBook): LoadedBook {
    // Progress is keyed by the book's path; a book never opened starts from a fresh Progress.
    val progress = store.saved.progress[known.path] ?: Progress()
    // A downloaded book is stored sealed, so every branch below reads it through Vault rather than
    // straight from the file.
    val sealed = known.downloaded
    try {
        when (known.format) {
            BookFormat.PDF -> {
                // A sealed PDF is opened from its bytes in memory, a plain one from its file.
                val pdf = if (sealed) PdfBook(Vault.read(file), known.title) else PdfBook(file)
                return LoadedBook(known, emptyList(), pdf, null, progress)
            }
            BookFormat.MP3 -> {
                if (!sealed) return LoadedBook(known, emptyList(), null, AudioTrack(file, false), progress)
                // The player needs a file, so the decrypted bytes go to a read- file that
                // Vault.prepare clears if it is left behind.
                val temp = File(Vault.directory(store.dir), "read-" + System.nanoTime() + ".mp3")
                // mkdirs creates the vault directory if it does not exist yet.
                temp.parentFile.mkdirs()
                temp.writeBytes(Vault.read(file))
                return LoadedBook(known, emptyList(), null, AudioTrack(temp, temporary = true), progress)
            }
            else -> Unit
        }
        // Every other format is read fully into memory, decrypted first when sealed.
        val bytes = if (sealed) Vault.read(file) else file.readBytes()
        // Chapters with no blocks are dropped, so a book made only of empty pages reaches the
        // check below.
        val chapters = readChapters(bytes, known.format, known.title).filter { it.blocks.isNotEmpty() }
        if (chapters.isEmpty()) throw IllegalStateException("This book has nothing to show.")
        return LoadedBook(known, chapters, null, null, progress)
    } catch (error: IllegalStateException) {
        throw error
    } catch (error: Exception) {
        // Parser failures become one short readable message.
        throw IllegalStateException("This book could not be read.", error)
    }
}

/** The chapters of a text, picture or mixed book, by format. */
private fun readChapters(bytes: ByteArray, format: BookFormat, title: String): List<Chapter> = when (format) {
    BookFormat.EPUB -> epubChapters(bytes, title)
    // Blank lines split paragraphs, including lines of only spaces or tabs, so "one\n  \ntwo"
    // gives the pieces one and two.
    BookFormat.TXT -> plainChapters(decode(bytes).split(Regex("\\n\\s*\\n")), markdown = false, title)
    BookFormat.MD -> plainChapters(decode(bytes).split(Regex("\\n\\s*\\n")), markdown = true, title)
    // A null charset lets Jsoup find the encoding from a byte-order mark or meta tag; the empty
    // base URI leaves links as written.
    BookFormat.HTML -> htmlChapters(Jsoup.parse(ByteArrayInputStream(bytes), null, "").body(), title)
    BookFormat.XML -> xmlChapters(bytes, title)
    BookFormat.FB2 -> fb2Chapters(bytes, title)
    BookFormat.RTF -> {
        val document = DefaultStyledDocument()
        // The RTF is loaded into a Swing document and only its plain text is kept, so styles and
        // pictures are lost.
        RTFEditorKit().read(ByteArrayInputStream(bytes), document, 0)
        // Each RTF paragraph ends in a line break.
        plainChapters(document.getText(0, document.length).split('\n'), markdown = false, title)
    }
    BookFormat.DOCX -> docxChapters(bytes, title)
    BookFormat.ODT -> odtChapters(bytes, title)
    BookFormat.MOBI, BookFormat.AZW, BookFormat.AZW3 -> mobiChapters(bytes, title)
    BookFormat.CHM -> chmChapters(bytes, title)
    // Pages are ordered by lower-cased name as plain strings, so page10.jpg comes before
    // page2.jpg; entries that read as null are dropped.
    BookFormat.CBZ -> listOf(pictureChapter(title, zipBytes(bytes) { zip ->
        zip.names.filter(::isPageImage).sortedBy { it.lowercase() }.mapNotNull(zip.read)
    }))
    // The RAR archive is closed when the block ends; directories and non-image files are skipped,
    // and pages are sorted as for CBZ.
    BookFormat.CBR -> listOf(pictureChapter(title, Archive(ByteArrayInputStream(bytes)).use { rar ->
        rar.fileHeaders.filter { !it.isDirectory && isPageImage(it.fileName) }.sortedBy { it.fileName.lowercase() }
            .map { header -> rar.getInputStream(header).use { it.readBytes() } }
    }))
    // loadBook returns earlier for these two formats; the branch keeps the when exhaustive.
    BookFormat.PDF, BookFormat.MP3 -> emptyList()
}

/** Collects blocks into chapters; a heading ends the current chapter and names the next. */
private class Chapters(private val bookTitle: String) {
    /**
     * Chapters closed so far, the blocks of the open chapter, and the open chapter's pending name.
     */
    private val done = ArrayList<Chapter>()
    private val blocks = ArrayList<Block>()
    private var title: String? = null

    /** Ends the current chapter (if it has anything) and names the next one. */
    fun start(next: String? = null) {
        if (blocks.isNotEmpty()) {
            // A chapter without a heading takes the book's title first, then a part number.
            val name = title?.takeIf { it.isNotBlank() } ?: if (done.isEmpty()) bookTitle else "Part ${done.size + 1}"
            // The text blocks are also listed on their own as the chapter's text, and blocks is
            // copied because it is cleared next. Example: with two chapters done, an untitled one
            // becomes Part 3.
            done += Chapter(name, blocks.filterIsInstance<Block.Text>().map { it.text }, blocks.toList())
        }
        blocks.clear()
        // A name given here applies to the chapter that starts now; a heading that arrives before
        // any block replaces it.
        title = next
    }

    fun heading(text: String) {
        // Whitespace is collapsed before the blank check; Java's \s does not match the no-break
        // space by default, which is why spaces names it.
        val clean = text.replace(spaces, " ").trim()
        if (clean.isEmpty()) return
        if (blocks.isNotEmpty()) start()
        title = clean
        blocks += Block.Text(clean)
    }

    fun text(text: String) {
        val clean = text.replace(spaces, " ").trim()
        // Blank text is dropped, so callers may flush an empty buffer at any point.
        if (clean.isNotEmpty()) blocks += Block.Text(clean)
    }

    fun picture(bytes: ByteArray?) {
        // Null or empty bytes, such as a picture that failed to load, add nothing.
        if (bytes != null && bytes.isNotEmpty()) blocks += Block.Picture(bytes)
    }

    fun finish(): List<Chapter> {
        // Flushes the open chapter; without this call the last chapter would be lost.
        start()
        return done
    }
}

/** Runs of white space, no-break spaces included, become one space. */
private val spaces = Regex("[\\s\\u00A0]+")

/** Elements that end a paragraph. */
private val blockNames = setOf(
    "p", "div", "li", "blockquote", "pre", "tr", "dd", "dt", "section", "article", "figcaption", "caption",
    "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "table", "center", "pagebreak",
)

/** Headings that start a chapter where headings split a book. */
private val headingNames = setOf("h1", "h2", "h3")

/** Walks (X)HTML into paragraphs and pictures; with headings, h1 to h3 start chapters. */
private fun addHtml(root: Element, book: Chapters, headings: Boolean, picture: (String) -> ByteArray?) {
    // Text is gathered across nodes into line and flushed as a paragraph at every block boundary,
    // both entering and leaving, so text before and after a block element stays apart.
    val line = StringBuilder()
    fun take() = line.toString().also { line.setLength(0) }
    NodeTraversor.filter(object : NodeFilter {
        override fun head(node: Node, depth: Int): NodeFilter.FilterResult {
            // wholeText keeps the raw spacing, which Chapters collapses later.
            if (node is TextNode) line.append(node.wholeText)
            if (node !is Element) return NodeFilter.FilterResult.CONTINUE
            // The namespace prefix is cut off, so svg:image and image are handled alike.
            when (val name = node.normalName().substringAfter(':')) {
                "script", "style", "head", "title" -> return NodeFilter.FilterResult.SKIP_ENTIRELY
                "br" -> line.append(' ')
                "img", "image" -> {
                    // Text before the picture is flushed first, so the picture keeps its place
                    // among the paragraphs.
                    book.text(take())
                    // An SVG image links with (xlink:)href, an img with src.
                    val source = node.attr("src").ifEmpty { node.attributes().firstOrNull { it.key.endsWith("href") }?.value.orEmpty() }
                    // The source goes to picture for resolving; an empty source or a null result
                    // adds no picture.
                    if (source.isNotEmpty()) book.picture(picture(source))
                }
                else -> if (name in blockNames) book.text(take())
            }
            return NodeFilter.FilterResult.CONTINUE
        }

        override fun tail(node: Node, depth: Int): NodeFilter.FilterResult {
            if (node is Element) {
                val name = node.normalName().substringAfter(':')
                // Headings act on the closing tag, once their text has been collected; with
                // headings off, h1 to h3 are ordinary block names and only end a paragraph.
                if (headings && name in headingNames) book.heading(take()) else if (name in blockNames) book.text(take())
            }
            return NodeFilter.FilterResult.CONTINUE
        }
    }, root)
    // Text after the last block element is flushed here.
    book.text(take())
}

/** An HTML body as chapters split at its headings. */
private fun htmlChapters(body: Element, title: String): List<Chapter> =
    Chapters(title).also { addHtml(body, it, headings = true) { null } }.finish()

/** One chapter per page ([parse] gives its body), titled by its first heading, else by the table of contents. */
private fun pageChapters(
    pages: List<String>, toc: Map<String, String>, read: (String) -> ByteArray?, title: String,
    parse: (ByteArray) -> Element = { xmlOf(it).let { document -> document.selectFirst("*|body") ?: document } },
): List<Chapter> {
    // A page's chapter name is its first h1 to h3 text, else its table-of-contents entry; with
    // headings off, a page's own headings never split it further.
    val book = Chapters(title)
    for (path in pages) {
        // Pages that cannot be read are skipped.
        val body = parse(read(path) ?: continue)
        book.start(body.selectFirst("*|h1, *|h2, *|h3")?.text() ?: toc[path])
        // Picture sources are resolved against the page's own path before reading.
        addHtml(body, book, headings = false) { source -> read(resolvePath(path, source)) }
    }
    return book.finish()
}

/** The spine's pages in order, with titles from the nav document or NCX. */
private fun epubChapters(bytes: ByteArray, title: String): List<Chapter> = zipBytes(bytes) { zip ->
    val opf = opfOf(zip) ?: throw IllegalStateException("This EPUB has no contents.")
    // Manifest items by id, so spine idrefs can be turned into paths.
    val items = opf.doc.select("*|item")
    val byId = items.associateBy { it.id() }
    // Titles by page path: the EPUB 3 nav document, then the EPUB 2 NCX.
    val toc = HashMap<String, String>()
    // putIfAbsent lets the nav document win over the NCX, and the first link to a page win over
    // later ones.
    items.firstOrNull { "nav" in it.attr("properties").split(' ') }?.let { nav ->
        val path = opf.href(nav)
        zip.read(path)?.let(::xmlOf)?.select("*|nav *|a[href]")?.forEach { toc.putIfAbsent(resolvePath(path, it.attr("href")), it.text()) }
    }
    items.firstOrNull { it.attr("media-type") == "application/x-dtbncx+xml" }?.let { ncx ->
        val path = opf.href(ncx)
        zip.read(path)?.let(::xmlOf)?.select("*|navPoint")?.forEach { point ->
            val source = point.selectFirst("*|content")?.attr("src") ?: return@forEach
            toc.putIfAbsent(resolvePath(path, source), point.selectFirst("*|text")?.text().orEmpty())
        }
    }
    // Spine order is reading order; an idref with no manifest item is dropped.
    val spine = opf.doc.select("*|itemref").mapNotNull { byId[it.attr("idref")]?.let(opf::href) }
    pageChapters(spine, toc, zip.read, title)
}

/** Every line is a paragraph in RTF; TXT and MD paragraphs are split at blank lines. */
private fun plainChapters(pieces: List<String>, markdown: Boolean, title: String): List<Chapter> {
    val book = Chapters(title)
    // One to six # marks, then white space; trailing spaces and # marks are removed, so "## Rain
    // ##" gives Rain.
    val mdHeading = Regex("^\\s*#{1,6}\\s+(.*?)[\\s#]*$")
    // Short lines such as "CHAPTER I", "Part Two" or a lone roman numeral head a TXT chapter.
    val titleLine = Regex("(?i:(chapter|book|part|volume|prologue|epilogue|preface|introduction)\\b[^\\n]{0,50})|[IVXLC]{1,7}\\.?")
    for (piece in pieces) {
        if (!markdown) {
            // RTF lines also come through here, so a short RTF line can head a chapter too.
            if (titleLine.matches(piece.trim())) book.heading(piece) else book.text(piece)
            continue
        }
        // A "#" line is a heading even without blank lines around it.
        val rest = StringBuilder()
        // Lines are joined with spaces into one paragraph, and text gathered before a heading is
        // flushed before the heading is added.
        for (line in piece.lines()) {
            val heading = mdHeading.find(line)
            if (heading == null) rest.append(line).append(' ') else {
                book.text(markdownText(rest.toString()))
                rest.setLength(0)
                book.heading(heading.groupValues[1])
            }
        }
        // Flushes what follows the last heading in the piece.
        book.text(markdownText(rest.toString()))
    }
    return book.finish()
}

/** Keeps link and image text, drops emphasis and quote markers. */
private fun markdownText(text: String): String = text
    .replace(Regex("!?\\[([^\\]]*)]\\([^)]*\\)"), "$1")
    .replace(Regex("(\\*{1,3}|_{2,3}|`)"), "")
    .replace(Regex("^\\s*>\\s?"), "")

/** UTF-8 when the bytes are valid UTF-8, else Windows-1252; a byte-order mark is dropped. */
private fun decode(bytes: ByteArray): String {
    // The strict decoder throws on any malformed byte, so a single bad sequence sends the whole
    // file to Windows-1252.
    val text = try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    } catch (error: CharacterCodingException) {
        String(bytes, charset("windows-1252"))
    }
    // Line endings all become \n, CRLF first and then a lone CR, so the paragraph split sees only
    // one kind.
    return text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
}

/**
 * An XHTML or FictionBook file goes to its own reader; other XML gives one paragraph for each
 * element with text of its own that no enclosing element already gave, and title-like elements head chapters.
 */
private fun xmlChapters(bytes: ByteArray, title: String): List<Chapter> {
    val document = xmlOf(bytes)
    // The first child element is the root; a document with none gives no chapters.
    val root = document.children().firstOrNull() ?: return emptyList()
    when (root.normalName().substringAfter(':')) {
        "html" -> return htmlChapters(document.selectFirst("*|body") ?: root, title)
        "fictionbook" -> return fb2Chapters(bytes, title)
    }
    // True when an element holds non-blank text directly, not only inside its children.
    fun ownText(element: Element) = element.textNodes().any { !it.isBlank }
    val book = Chapters(title)
    for (element in document.allElements) {
        // text() already includes descendants, so an element inside one with text of its own is
        // skipped: <p>Hi <b>there</b></p> gives one paragraph, Hi there.
        if (!ownText(element) || element.parents().any(::ownText)) continue
        // Title-like names, with any prefix cut off, head a chapter.
        if (element.normalName().substringAfter(':') in setOf("title", "head", "heading", "h1", "h2", "h3")) book.heading(element.text())
        else book.text(element.text())
    }
    return book.finish()
}

/** Each section of the main body is a chapter; its title names it; images come from the binaries. */
private fun fb2Chapters(bytes: ByteArray, title: String): List<Chapter> {
    val document = xmlOf(bytes)
    // Base64 picture data by id, for the image links below.
    val binaries = document.select("*|binary").associate { it.id() to it.text() }
    // The first body not named notes is the main text; the notes body is left out.
    val body = document.select("*|body").firstOrNull { it.attr("name") != "notes" } ?: return emptyList()
    val book = Chapters(title)
    NodeTraversor.filter(object : NodeFilter {
        override fun head(node: Node, depth: Int): NodeFilter.FilterResult {
            if (node !is Element) return NodeFilter.FilterResult.CONTINUE
            // section closes the current chapter without a name, so the title that follows names
            // the next one; a nested section also closes its parent's text so far.
            // <title><p>Chapter 1</p><p>Rain</p></title> gives the name Chapter 1 Rain.
            when (node.normalName().substringAfter(':')) {
                "section" -> book.start()
                // Title lines are paragraphs of their own, so they are joined with spaces.
                "title" -> book.heading(node.children().joinToString(" ") { it.text() }.ifBlank { node.text() })
                "p", "v", "subtitle", "text-author" -> book.text(node.text())
                "image" -> {
                    // The link is a local #id; its attribute is found by the href suffix, whatever
                    // the namespace prefix.
                    val id = node.attributes().firstOrNull { it.key.endsWith("href") }?.value.orEmpty().removePrefix("#")
                    // The MIME decoder skips the line breaks in the stored text; bad data gives
                    // null, which adds no picture.
                    book.picture(binaries[id]?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() })
                }
                // Other elements (epigraph, cite, poem, stanza) hold paragraphs of their own.
                else -> return NodeFilter.FilterResult.CONTINUE
            }
            // A section's content is walked; a paragraph, title or image is taken whole.
            return if (node.normalName().endsWith("section")) NodeFilter.FilterResult.CONTINUE else NodeFilter.FilterResult.SKIP_ENTIRELY
        }

        // Nothing happens on leaving a node; chapters are started only on entering sections.
        override fun tail(node: Node, depth: Int) = NodeFilter.FilterResult.CONTINUE
    }, body)
    return book.finish()
}

/** Paragraphs are w:p; a Heading or Title paragraph style starts a chapter. */
private fun docxChapters(bytes: ByteArray, title: String): List<Chapter> = zipBytes(bytes) { zip ->
    val document = xmlOf(zip.read("word/document.xml") ?: throw IllegalStateException("This document has no text."))
    val book = Chapters(title)
    // Jsoup matches w:p with the w|p selector; every paragraph in the body, those in table cells
    // included, is read in document order.
    for (paragraph in document.select("w|body w|p")) {
        // Runs keep their own spaces; tabs and breaks become spaces.
        val text = paragraph.select("w|t, w|tab, w|br").joinToString("") { if (it.normalName() == "w:t") it.wholeText() else " " }
        // The style id is compared lower-cased: Heading1, heading2 or Title start a chapter, and
        // anything else is text.
        val style = paragraph.selectFirst("w|pStyle")?.attr("w:val").orEmpty().lowercase()
        if (style.startsWith("heading") || style == "title") book.heading(text) else book.text(text)
    }
    book.finish()
}

/** Paragraphs are text:p; headings (text:h) start chapters. */
private fun odtChapters(bytes: ByteArray, title: String): List<Chapter> = zipBytes(bytes) { zip ->
    val document = xmlOf(zip.read("content.xml") ?: throw IllegalStateException("This document has no text."))
    // text:s, tabs and line breaks are empty elements that text() would drop, gluing words
    // together, so each becomes one space first.
    document.select("text|s, text|tab, text|line-break").forEach { it.replaceWith(TextNode(" ")) }
    val book = Chapters(title)
    // Headings and paragraphs come back in document order, so chapter breaks fall where the
    // headings stand.
    for (element in document.select("text|h, text|p")) {
        if (element.normalName() == "text:h") book.heading(element.text()) else book.text(element.text())
    }
    book.finish()
}

/** Palm database records; record 0 holds the PalmDOC header and, for MOBI, the MOBI header. */
private fun mobiChapters(bytes: ByteArray, title: String): List<Chapter> {
    // The vault accepts a zip for this family, which is read as an EPUB.
    if (bytes.size > 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) return epubChapters(bytes, title)
    // The record count is read at offset 76 of the database header, and the record list starts at
    // 78 with eight bytes per record: record 0's offset at 78, record 1's at 86.
    val count = bigEndian(bytes, 76, 2)
    fun record(index: Int): ByteArray {
        val start = bigEndian(bytes, 78 + 8 * index, 4)
        // A record runs to the next record's offset; the last one runs to the end of the file.
        val end = if (index + 1 < count) bigEndian(bytes, 78 + 8 * (index + 1), 4) else bytes.size
        return bytes.copyOfRange(start, end)
    }
    val header = record(0)
    // A MOBI header needs 132 bytes and the MOBI tag at 16; without it the file is read as plain
    // PalmDOC.
    val mobi = header.size >= 132 && String(header, 16, 4, Charsets.US_ASCII) == "MOBI"
    // A nonzero value at 12 of record 0 stops the load with a message that loadBook passes
    // through.
    if (mobi && bigEndian(header, 12, 2) != 0) throw IllegalStateException("This book is protected by DRM and cannot be opened.")
    // 1 is no compression, 2 PalmDOC; anything else (such as HUFF/CDIC) is not read.
    val compression = bigEndian(header, 0, 2)
    if (compression != 1 && compression != 2) throw IllegalStateException("This book uses a compression that cannot be read.")
    // Extra data flags at 0xF2 tell which trailing entries each text record carries.
    val flags = if (mobi && bigEndian(header, 20, 4) >= 0xE4 && header.size >= 0xF4) bigEndian(header, 0xF2, 2) else 0
    val text = ByteArrayOutputStream()
    // Text records run from 1 up to the count at offset 8; each loses its trailing entries before
    // decompression.
    for (index in 1..bigEndian(header, 8, 2)) {
        val raw = record(index).let { it.copyOf(it.size - trailingSize(it, flags)) }
        text.write(if (compression == 2) palmDoc(raw) else raw)
    }
    var plain = text.toByteArray()
    // A KF8 book keeps styles and other flows after the text; its FDST record says where the text ends.
    if (mobi && bigEndian(header, 36, 4) >= 8 && header.size >= 0xC4) {
        // A bad index throws inside runCatching and leaves the text whole.
        val fdst = runCatching { record(bigEndian(header, 0xC0, 4)) }.getOrNull()
        if (fdst != null && fdst.size >= 20 && String(fdst, 0, 4, Charsets.US_ASCII) == "FDST") {
            // coerceAtMost keeps an end beyond the text from padding it with zero bytes.
            plain = plain.copyOf(bigEndian(fdst, 16, 4).coerceAtMost(plain.size))
        }
    }
    // Without a MOBI header the text is taken as Windows-1252 and split at blank lines like TXT.
    if (!mobi) return plainChapters(String(plain, charset("windows-1252")).split(Regex("\\n\\s*\\n")), markdown = false, title)
    // Encoding 65001 selects UTF-8; any other value is read as Windows-1252.
    val charset = if (bigEndian(header, 28, 4) == 65001) Charsets.UTF_8 else charset("windows-1252")
    return htmlChapters(Jsoup.parse(String(plain, charset)).body(), title)
}

/** The size of the trailing entries at the end of a text record, per the extra data flags. */
private fun trailingSize(record: ByteArray, flags: Int): Int {
    var size = 0
    // Bit 0 is the multibyte flag, handled last; each higher set bit is one more trailing entry,
    // measured from the end inward.
    var bits = flags shr 1
    while (bits != 0) {
        if (bits and 1 != 0) {
            // Each entry ends in its own size, written backwards in seven-bit groups.
            var value = 0
            // Only the last four bytes not yet counted are read; a byte with the high bit set
            // marks where the size begins, so earlier bytes are discarded. Example: an ending of
            // 0x10 0x20 0x01 0x85 resets at 0x85 to 5, so the entry is 5 bytes.
            for (index in maxOf(0, record.size - size - 4) until record.size - size) {
                val byte = record[index].toInt()
                if (byte and 0x80 != 0) value = 0
                value = (value shl 7) or (byte and 0x7F)
            }
            size += value
        }
        bits = bits shr 1
    }
    // The multibyte flag adds 1 to 4 bytes, counted in the low two bits of the last one left.
    if (flags and 1 != 0) size += (record[record.size - size - 1].toInt() and 3) + 1
    return size
}

/** PalmDOC LZ77: literals, runs of raw bytes, back-references and space-plus-character pairs. */
private fun palmDoc(input: ByteArray): ByteArray {
    // At most five bytes come out for each byte in.
    val out = ByteArray(input.size * 5 + 8)
    var size = 0
    var at = 0
    while (at < input.size) {
        val code = input[at++].toInt() and 0xFF
        when (code) {
            0, in 0x09..0x7F -> out[size++] = code.toByte()
            in 0x01..0x08 -> repeat(code) { out[size++] = input[at++] }
            in 0x80..0xBF -> {
                // A back-reference takes two bytes, holding 11 bits of distance and 3 bits of
                // length minus 3. Example: 0x80 0x0A gives pair 0x800A, distance 1 and length 5,
                // so the last byte repeats five times.
                val pair = (code shl 8) or (input[at++].toInt() and 0xFF)
                val distance = (pair shr 3) and 0x7FF
                repeat((pair and 7) + 3) {
                    // Copying one byte at a time lets a reference overlap its own output, as a
                    // distance of 1 shows.
                    out[size] = out[size - distance]
                    size++
                }
            }
            else -> {
                // 0xC0 to 0xFF stand for a space plus the byte with its high bit cleared: 0xC1
                // gives a space and 0x41.
                out[size++] = ' '.code.toByte()
                out[size++] = (code xor 0x80).toByte()
            }
        }
    }
    // The buffer is trimmed to the bytes actually written.
    return out.copyOf(size)
}

/** Pages in the order of the .hhc table of contents, else of the file list. */
private fun chmChapters(bytes: ByteArray, title: String): List<Chapter> {
    val chm = ChmExtractor(ByteArrayInputStream(bytes))
    // Entry names lose their leading slash, so they can be looked up by relative paths.
    val entries = chm.chmDirList.directoryListingEntryList.associateBy { it.name.removePrefix("/") }
    val read = { path: String -> entries[path]?.let { chm.extractChmEntry(it) } }
    // Insertion order is table-of-contents order, which becomes the page order below.
    val toc = LinkedHashMap<String, String>()
    // The first entry ending in .hhc, in any case, is the table of contents; it is parsed as HTML,
    // and each object with a Local param gives a page and its Name.
    entries.keys.firstOrNull { it.lowercase().endsWith(".hhc") }?.let(read)?.let { hhc ->
        for (item in Jsoup.parse(ByteArrayInputStream(hhc), null, "").select("object")) {
            val local = item.selectFirst("param[name=Local]")?.attr("value") ?: continue
            // putIfAbsent keeps the first name listed for a page.
            toc.putIfAbsent(resolvePath("", local), item.selectFirst("param[name=Name]")?.attr("value").orEmpty())
        }
    }
    // Only listed pages that exist are used; if none do, every .htm or .html entry is used in
    // listing order.
    val pages = toc.keys.filter { it in entries }.ifEmpty {
        entries.keys.filter { it.lowercase().endsWith(".htm") || it.lowercase().endsWith(".html") }
    }
    // CHM pages are old HTML, so they go through the HTML parser, not the XML one.
    return pageChapters(pages, toc, read, title) { Jsoup.parse(ByteArrayInputStream(it), null, "").body() }
}

/** True for a comic page image, by extension. */
private fun isPageImage(name: String): Boolean =
    name.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

/** One chapter with a picture per page. */
private fun pictureChapter(title: String, pages: List<ByteArray>): Chapter =
    Chapter(title, emptyList(), pages.map { Block.Picture(it) })
