package com.selnotra.bookboard.desktop

import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/** The dashboard feed's shelves in order: the store's key (a shelfPage type) and the row title. */
internal val feedShelves = linkedMapOf(
    "popular_book" to "Popular",
    "recommended_book" to "Recommended",
    "top_search_book" to "Top searches",
    "top_sell_book" to "Best sellers",
)

/** The formats a store row may name. */
private val storeFormats = mapOf("epub" to BookFormat.EPUB, "pdf" to BookFormat.PDF, "mp3" to BookFormat.MP3)

/** A page of store books (`data` rows) with `pagination.totalPages` telling whether [page] has a successor. */
internal fun parseBookBoard(json: String, page: Int): RemotePage {
    val root = storeRoot(json)
    val pages = root.optJSONObject("pagination")?.optInt("totalPages") ?: 0
    return RemotePage(storeBooks(root.optJSONArray("data")), page < pages)
}

/** A book's detail (`data`): the row itself, its description, sample, pages, language and price. */
internal fun parseBookDetail(json: String, book: RemoteBook): BookInfo {
    val data = storeRoot(json).getJSONObject("data")
    // The answer's row replaces [book], so locked and download follow the store's price; a hidden
    // row, or one for another book, is not shown.
    val shown = storeBook(data)?.takeIf { it.id == book.id } ?: error("This book is not available.")
    val format = storeFormats.getValue(data.optString("format").lowercase())
    val sample = coverUrl(data.optString("sample_url"))?.let { RemoteFile(it, format, data.optLong("sample_size", -1)) }
    return BookInfo(shown, data.optString("description").trim(), sample,
        data.optString("pages").trim(), data.optString("language").trim(), data.optDouble("price", 0.0))
}

/** The feed's shelves (`data.popular_book` and the rest) as rows; a shelf without visible books is dropped. */
internal fun parseDashboard(json: String): List<DashRow> {
    val data = storeRoot(json).optJSONObject("data") ?: return emptyList()
    return feedShelves.mapNotNull { (key, title) ->
        storeBooks(data.optJSONArray(key)).takeIf { it.isNotEmpty() }?.let { DashRow(title, it) }
    }
}

/** The feed's `data.categories` as tiles of [category]. */
internal fun parseCategories(json: String, category: String): List<StoreCategory> {
    val rows = storeRoot(json).optJSONObject("data")?.optJSONArray("categories") ?: return emptyList()
    return objects(rows).mapNotNull { row ->
        val id = row.opt("category_id")?.toString()?.trim().orEmpty()
        val name = row.optString("category_name").trim()
        // Only ids that categoryPage accepts (1 to 6 digits) make a tile.
        if (!id.matches(Regex("\\d{1,6}")) || name.isEmpty()) null
        else StoreCategory(id, name, coverUrl(row.optString("category_image")), category)
    }
}

/** The `data` rows of the sub-category list, each under [categoryId] with its own subId. */
internal fun parseSubcategories(json: String, categoryId: String): List<StoreCategory> =
    objects(storeRoot(json).optJSONArray("data")).mapNotNull { row ->
        val subId = row.opt("subcategory_id")?.toString()?.trim().orEmpty()
        val name = row.optString("subcategory_name").trim()
        if (!subId.matches(Regex("\\d{1,6}")) || name.isEmpty()) null
        else StoreCategory(id = categoryId, name = name, subId = subId)
    }

/** [page], kept paging when the store said so or when it came back with at least [min] hits. */
internal fun keepPaging(page: RemotePage, min: Int): RemotePage =
    page.copy(hasMore = page.hasMore || page.hits.size >= min)

/** A full https address for [raw]: blank gives null, https is kept, a store path like "/covers/12.png" joins the store. */
internal fun coverUrl(raw: String): String? {
    val text = raw.trim()
    return when {
        text.isEmpty() -> null
        text.startsWith("https://", ignoreCase = true) -> text
        // Any other scheme, or a host of its own, is not a store path.
        "://" in text || text.startsWith("//") -> null
        else -> STORE_API + "/" + text.removePrefix("/")
    }
}

/** Gutenberg's OPDS search feed: each book entry (an /ebooks/<number> id) is a hit; a `next` link means more. */
internal fun parseGutenberg(xml: String): RemotePage {
    val feed = Jsoup.parse(xml, "", Parser.xmlParser())
    val hits = feed.select("entry").mapNotNull { entry ->
        // Navigation entries have no numeric book id and are skipped.
        val id = Regex("/ebooks/(\\d+)").find(entry.selectFirst("id")?.text().orEmpty())?.groupValues?.get(1)
        val title = entry.selectFirst("title")?.text()?.trim().orEmpty()
        if (id == null || title.isEmpty()) return@mapNotNull null
        val cover = entry.select("link").firstOrNull { "opds-spec.org/image" in it.attr("rel") }
        RemoteBook(RemoteSource.GUTENBERG, id, title, entry.selectFirst("author > name")?.text()?.trim().orEmpty(),
            entry.selectFirst("content")?.text()?.trim().orEmpty().ifEmpty { "Project Gutenberg" },
            cover?.let { gutenbergUrl(it.attr("href")) }, locked = false)
    }
    return RemotePage(hits, feed.select("feed > link[rel=next]").isNotEmpty())
}

/** The EPUB acquisition link of book [id]'s OPDS entry, or null. */
internal fun gutenbergFile(xml: String, id: String): RemoteFile? {
    val mine = Regex("\\b" + Regex.escape(id) + "\\b")
    // Only EPUB acquisition links naming this book count; a related entry's file is not this book's.
    val link = Jsoup.parse(xml, "", Parser.xmlParser()).select("link").firstOrNull {
        it.attr("type").startsWith("application/epub+zip") && "acquisition" in it.attr("rel") && mine.containsMatchIn(it.attr("href"))
    } ?: return null
    val url = gutenbergUrl(link.attr("href")) ?: return null
    return RemoteFile(url, BookFormat.EPUB, link.attr("length").toLongOrNull() ?: -1)
}

/** An Archive search answer: public-domain items no later than [horizon]; 20 rows a page. */
internal fun parseArchive(json: String, page: Int, horizon: Int): RemotePage {
    val response = JSONObject(json).getJSONObject("response")
    val hits = objects(response.optJSONArray("docs")).mapNotNull { doc ->
        val id = doc.optString("identifier").trim()
        val year = doc.optString("year").trim().take(4).toIntOrNull()
        // The search asks for these already; each item is checked again, and an item without a year is left out.
        if (id.isEmpty() || "publicdomain" !in doc.optString("licenseurl") || year == null || year > horizon) {
            return@mapNotNull null
        }
        RemoteBook(RemoteSource.ARCHIVE, id, archiveText(doc, "title").ifEmpty { id }, archiveText(doc, "creator"),
            "Internet Archive, $year", "https://archive.org/services/img/$id", locked = false)
    }
    return RemotePage(hits, response.optInt("numFound") > page * 20)
}

/** The item's EPUB from its metadata `files`, else its PDF, as an archive.org download address. */
internal fun archiveFile(json: String, id: String): RemoteFile? {
    val files = objects(JSONObject(json).optJSONArray("files"))
    for ((extension, format) in listOf(".epub" to BookFormat.EPUB, ".pdf" to BookFormat.PDF)) {
        val file = files.firstOrNull { it.optString("name").endsWith(extension, ignoreCase = true) } ?: continue
        val name = URLEncoder.encode(file.optString("name"), Charsets.UTF_8).replace("+", "%20")
        return RemoteFile("https://archive.org/download/$id/$name", format, file.optString("size").toLongOrNull() ?: -1)
    }
    return null
}

/** The first definition of each meaning (at most four), "(part of speech) text" a line; null when there is none. */
internal fun parseDefinition(json: String): String? {
    val lines = objects(JSONArray(json)).flatMap { entry ->
        objects(entry.optJSONArray("meanings")).mapNotNull { meaning ->
            val text = meaning.optJSONArray("definitions")?.optJSONObject(0)?.optString("definition")?.trim()
            val part = meaning.optString("partOfSpeech").trim()
            text?.takeIf { it.isNotEmpty() }?.let { if (part.isEmpty()) it else "($part) $it" }
        }
    }
    return lines.take(4).joinToString("\n").ifEmpty { null }
}

/** The category shelves each tab shows under the feed (ids the store's catalog holds). */
internal fun shelfQueries(tab: DashTab): List<ShelfQuery> = when (tab) {
    DashTab.HOME -> listOf("Science" to "1", "Mystery" to "4", "Stories aloud" to "7")
    DashTab.EBOOKS -> listOf("Science" to "1", "History" to "2", "Languages" to "3")
    DashTab.NOVELS -> listOf("Mystery" to "4", "Fantasy" to "5", "Romance" to "6")
    DashTab.AUDIOBOOKS -> listOf("Stories aloud" to "7", "Lectures" to "8")
}.map { (title, id) -> ShelfQuery(title, id, tab.category) }

/** The store answer's root; a false `status` throws the store's message. */
private fun storeRoot(json: String): JSONObject {
    val root = JSONObject(json)
    check(root.optBoolean("status")) { root.optString("message").ifBlank { "The store could not answer." } }
    return root
}

/** The visible books among store [rows]. */
private fun storeBooks(rows: JSONArray?): List<RemoteBook> = objects(rows).mapNotNull(::storeBook)

/** One store row as a book; null when it is hidden or lacks an id, a title or a known format. */
private fun storeBook(row: JSONObject): RemoteBook? {
    val author = row.optString("author_name").trim()
    if (catalogRowHidden(row, author)) return null
    val id = row.opt("book_id")?.toString()?.trim().orEmpty()
    val title = row.optString("title").trim()
    val format = storeFormats[row.optString("format").lowercase()]
    // Only digit ids reach the detail request (Catalog.bookDetail).
    if (!id.matches(Regex("\\d{1,12}")) || title.isEmpty() || format == null) return null
    val price = row.optDouble("price", 0.0)
    // A paid row is locked and carries no download, whatever file the row names.
    val locked = price > 0
    val download = if (locked) null else coverUrl(row.optString("file_url"))?.let { RemoteFile(it, format, row.optLong("file_size", -1)) }
    val detail = format.name + " · " + if (locked) String.format(Locale.ROOT, "%.2f", price) else "Free"
    return RemoteBook(RemoteSource.BOOKBOARD, id, title, author, detail, coverUrl(row.optString("cover_image")), locked, download)
}

/** The objects in [array]; null gives none. */
private fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull(array::optJSONObject)

/** An Archive field that may be a list (several creators) as one line. */
private fun archiveText(doc: JSONObject, key: String): String =
    (doc.optJSONArray(key)?.let { list -> (0 until list.length()).joinToString(", ") { list.optString(it) } }
        ?: doc.optString(key)).trim()

/** [href] resolved against www.gutenberg.org; null when it is not an address. */
private fun gutenbergUrl(href: String): String? =
    runCatching { URI.create("https://www.gutenberg.org/").resolve(href.trim()).toString() }.getOrNull()
