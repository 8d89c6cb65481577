// Stand-in for Project Gutenberg (www.gutenberg.org): the OPDS search feed (25 entries a page, a
// `next` link, sort_order=downloads), one book's OPDS entry with its EPUB acquisition link, the EPUB
// file (through a redirect to its cache path) and covers, read from stubs/data/gutenberg.json, books/ and covers/.
package com.selnotra.bookboard.stubs

import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Entries a page of the search feed. */
private const val FEED_PAGE = 25

/** Serves the Gutenberg catalog in [data]. */
class GutenbergStub(private val data: File) : StubHost {
    private val entries = objects(JSONArray(File(data, "gutenberg.json").readText()))

    override fun handle(request: StubRequest): StubResponse {
        if (request.path.removeSuffix("/") == "/ebooks/search.opds") return search(request)
        val book = Regex("/ebooks/(\\d+)\\.(opds|epub3\\.images)|/cache/epub/(\\d+)/(cover\\.png|pg\\d+-images-3\\.epub)")
            .matchEntire(request.path) ?: return notFound()
        val id = book.groupValues[1].ifEmpty { book.groupValues[3] }
        val entry = entries.find { it.getInt("id").toString() == id } ?: return notFound()
        return when (book.groupValues[2].ifEmpty { book.groupValues[4] }) {
            "opds" -> feed(listOf(entry), "/ebooks/$id.opds", null, single = true)
            // The EPUB link redirects to the file cache, as Gutenberg's own does.
            "epub3.images" -> StubResponse(302, ByteArray(0), "text/plain", mapOf("Location" to "/cache/epub/$id/pg$id-images-3.epub"))
            "cover.png" -> entry.optString("cover").takeIf { it.isNotEmpty() }?.let { dataFile(File(data, "covers"), it) } ?: notFound()
            else -> dataFile(File(data, "books"), entry.getString("file"))
        }
    }

    /** Entries whose title or author holds every `query` word, by downloads when asked, from `start_index` (1-based). */
    private fun search(request: StubRequest): StubResponse {
        val query = request.param("query").orEmpty()
        val sort = request.param("sort_order")
        var found = entries.filter { matches(query, it.getString("title") + " " + it.getString("author")) }
        if (sort == "downloads") found = found.sortedByDescending { it.getInt("downloads") }
        val start = (request.param("start_index")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // The next link keeps the query and the sort, as Gutenberg's own does.
        val next = if (start - 1 + FEED_PAGE >= found.size) null else "/ebooks/search.opds/?" +
            listOfNotNull("query=" + URLEncoder.encode(query, Charsets.UTF_8), sort?.let { "sort_order=$it" },
                "start_index=${start + FEED_PAGE}").joinToString("&amp;")
        return feed(found.drop(start - 1).take(FEED_PAGE), "/ebooks/search.opds/", next, single = false)
    }

    /** An OPDS Atom feed of [shown] at [self]; a [single] book's feed carries its EPUB link. */
    private fun feed(shown: List<JSONObject>, self: String, next: String?, single: Boolean): StubResponse {
        val body = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
            .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opds=\"http://opds-spec.org/2010/catalog\">\n")
            .append("<id>https://www.gutenberg.org$self</id><title>Project Gutenberg</title><updated>2026-01-01T00:00:00Z</updated>\n")
        next?.let { body.append("<link rel=\"next\" type=\"application/atom+xml;profile=opds-catalog\" href=\"$it\"/>\n") }
        for (entry in shown) {
            val id = entry.getInt("id")
            body.append("<entry><updated>2026-01-01T00:00:00Z</updated><title>").append(xml(entry.getString("title")))
                .append("</title><author><name>").append(xml(entry.getString("author"))).append("</name></author>")
                .append("<content type=\"text\">${entry.getInt("downloads")} downloads</content>")
                .append("<id>https://www.gutenberg.org/ebooks/$id.opds</id>")
                .append("<link type=\"application/atom+xml;profile=opds-catalog\" rel=\"subsection\" href=\"/ebooks/$id.opds\"/>")
            if (entry.has("cover")) {
                body.append("<link type=\"image/png\" rel=\"http://opds-spec.org/image/thumbnail\" href=\"/cache/epub/$id/cover.png\"/>")
            }
            // Only the single-book feed carries an acquisition link, and only for EPUB;
            // Gutenberg's own book feed also links its other formats, such as Kindle and plain
            // text.
            if (single) {
                val size = File(data, "books/" + entry.getString("file")).length()
                body.append("<link type=\"application/epub+zip\" rel=\"http://opds-spec.org/acquisition\" length=\"$size\" href=\"/ebooks/$id.epub3.images\"/>")
            }
            body.append("</entry>\n")
        }
        return StubResponse(200, body.append("</feed>\n").toString().toByteArray(), "application/atom+xml; charset=utf-8")
    }

    /** [text] safe inside XML. */
    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
