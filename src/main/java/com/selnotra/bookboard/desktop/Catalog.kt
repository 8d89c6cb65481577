/*
 * Builds request URLs for the store API, Project Gutenberg OPDS search and Internet Archive search
 * and metadata, fetches them, and passes each raw response to a matching parse function. Most
 * store calls check their arguments with check, which throws with a short message before any
 * request is made, and then call HiddenAuthors.ensure. Gutenberg pages are 25 results apart
 * through start_index, while Archive pages ask for 20 rows each. Results come back as RemotePage,
 * lists, or a nullable RemoteFile.
 */
package com.selnotra.bookboard.desktop

import java.net.URLEncoder
import java.util.Calendar

/**
 * Talks to the BookBoard store API and to the Project Gutenberg and
 * Internet Archive catalogs.
 */
object Catalog {
    private const val STORE = "https://store-api.example"

    /**
     * Unlike the other store calls, this one applies no checks: query and page go straight into
     * the URL.
     */
    fun bookBoard(query: String, page: Int): RemotePage {
        HiddenAuthors.ensure()
        val q = mapOf("search_text" to query, "page" to page.toString())
        return parseBookBoard(get(queryUrl("$STORE/api/book-list", q)), page)
    }

    fun bookDetail(book: RemoteBook): BookInfo {
        // The id is spliced unquoted into the JSON body below as a number, so it must be 1 to 12
        // digits.
        check(book.id.matches(Regex("\\d{1,12}"))) { "Unknown book." }
        HiddenAuthors.ensure()
        val body = "{\"book_id\":${book.id},\"user_id\":\"0\"}"
        return parseBookDetail(postDetail(body), book)
    }

    /** Returns the dashboard rows plus the shelf's categories. */
    fun dashboardFeed(category: String): Pair<List<DashRow>, List<StoreCategory>> {
        // Every store call that takes a category type accepts only these four values, the empty
        // string included.
        check(category in setOf("", "study", "fun", "notes")) { "Unknown shelf." }
        HiddenAuthors.ensure()
        val root = get(queryUrl("$STORE/api/dashboard-detail", mapOf("category_type" to category)))
        // The same response is parsed twice, once for dashboard rows and once for the shelf's
        // categories.
        return parseDashboard(root) to parseCategories(root, category)
    }

    fun shelfPage(type: String, categoryType: String, page: Int): RemotePage {
        check(type in setOf("popular_book", "recommended_book", "top_search_book", "top_sell_book")) { "Unknown shelf." }
        check(categoryType in setOf("", "study", "fun", "notes")) { "Unknown shelf." }
        check(page in 1..500) { "Unknown page." }
        HiddenAuthors.ensure()
        // category_id is always sent empty here, so only type and category_type select the shelf.
        val q = mapOf("type" to type, "page" to page.toString(), "category_id" to "", "category_type" to categoryType)
        return keepPaging(parseBookBoard(get(queryUrl("$STORE/api/dashboard-detail", q)), page), 8)
    }

    /** Shelf browse flow: always a category, optional sub. */
    fun categoryPage(categoryId: String, subcategoryId: String, categoryType: String, page: Int): RemotePage {
        check(categoryId.matches(Regex("\\d{1,6}"))) { "Unknown shelf." }
        // An empty subcategoryId is allowed and is sent as an empty parameter.
        check(subcategoryId.isEmpty() || subcategoryId.matches(Regex("\\d{1,6}"))) { "Unknown shelf." }
        check(categoryType in setOf("", "study", "fun", "notes")) { "Unknown shelf." }
        check(page in 1..500) { "Unknown page." }
        HiddenAuthors.ensure()
        val q = mapOf("category_id" to categoryId, "subcategory_id" to subcategoryId,
            "page" to page.toString(), "category_type" to categoryType, "user_id" to "0")
        return keepPaging(parseBookBoard(get(queryUrl("$STORE/api/book-list", q)), page), 8)
    }

    fun subcategories(categoryId: String): List<StoreCategory> {
        // A malformed id yields an empty list rather than an exception, and this call skips
        // HiddenAuthors.ensure.
        if (!categoryId.matches(Regex("\\d{1,6}"))) return emptyList()
        val body = "category_id=" + URLEncoder.encode(categoryId, Charsets.UTF_8)
        return parseSubcategories(postForm("$STORE/api/sub-category-list", body), categoryId)
    }

    // ---- Project Gutenberg -----------------------------------------------

    /** Popular public-domain books (Gutenberg download counts). */
    fun gutenbergPopularPage(page: Int): RemotePage {
        // Pages outside 1..40 return an empty page with hasMore false and make no request.
        if (page !in 1..40) return RemotePage(emptyList(), false)
        val q = linkedMapOf("sort_order" to "downloads")
        // Page 1 omits start_index; page 3 sends (3-1)*25+1 = 51.
        if (page > 1) q["start_index"] = ((page - 1) * 25 + 1).toString()
        val r = parseGutenberg(get(queryUrl("https://www.gutenberg.org/ebooks/search.opds/", q)))
        val hits = r.hits.filterNot { it.title.contains("dictionary", true) }
        // If filtering empties the page, hasMore is forced false so paging stops.
        return RemotePage(hits, r.hasMore && hits.isNotEmpty())
    }

    /** Store books of one category (first page). */
    fun categoryBooks(categoryId: String, categoryType: String): List<RemoteBook> {
        check(categoryId.matches(Regex("\\d{1,6}"))) { "Unknown shelf." }
        check(categoryType in setOf("", "study", "fun", "notes")) { "Unknown shelf." }
        HiddenAuthors.ensure()
        val q = mapOf(
            "category_id" to categoryId, "subcategory_id" to "",
            "page" to "0", "category_type" to categoryType, "user_id" to "0",
        )
        // The request sends page "0" while the parser is given 1, and only the hits are kept.
        return parseBookBoard(get(queryUrl("$STORE/api/book-list", q)), 1).hits
    }

    /**
     * No page bounds here, unlike gutenbergPopularPage.
     */
    fun gutenberg(query: String, page: Int): RemotePage {
        val q = linkedMapOf("query" to query)
        if (page > 1) q["start_index"] = ((page - 1) * 25 + 1).toString()
        return parseGutenberg(get(queryUrl("https://www.gutenberg.org/ebooks/search.opds/", q)))
    }

    /**
     * Uses only the first result page, drops titles containing "dictionary" in any case, and keeps
     * at most 16.
     */
    fun gutenbergPopular(): List<RemoteBook> =
        parseGutenberg(get(queryUrl("https://www.gutenberg.org/ebooks/search.opds/",
            mapOf("sort_order" to "downloads")))).hits
            .filterNot { it.title.contains("dictionary", true) }
            .take(16)

    // ---- Internet Archive ------------------------------------------------

    /** Public-domain texts; the licence is checked per item (licenseurl). */
    fun archive(query: String, page: Int): RemotePage {
        // Query-syntax characters become spaces so user text cannot change the query's structure;
        // "war-and peace!" becomes "war and peace".
        val clean = query.replace(Regex("[\\\\\"():\\[\\]{}^~*?!+\\-]"), " ").trim()
        // Input made only of such characters returns an empty page with no request.
        if (clean.isEmpty()) return RemotePage(emptyList(), false)
        // Latest publication year accepted.
        val horizon = Calendar.getInstance()[Calendar.YEAR] - 96
        val q = "(title:($clean) OR creator:($clean)) AND mediatype:texts" +
            " AND licenseurl:*publicdomain*" +
            " AND NOT access-restricted-item:true" +
            " AND format:(PDF OR EPUB)" +
            " AND year:[1000 TO $horizon]"
        val params = linkedMapOf("q" to q, "rows" to "20", "page" to page.toString(), "output" to "json")
        // Repeated fl[] params, brackets percent-encoded.
        val fl = listOf("identifier", "title", "creator", "year", "language", "licenseurl")
            .joinToString("&") { "fl%5B%5D=" + URLEncoder.encode(it, Charsets.UTF_8) }
        val sort = "&sort%5B%5D=" + URLEncoder.encode("downloads desc", Charsets.UTF_8)
        // The fl and sort pairs are appended raw after queryUrl because they repeat keys, which a
        // map cannot hold.
        val url = queryUrl("https://archive.org/advancedsearch.php", params) + "&" + fl + sort
        return parseArchive(get(url), page, horizon)
    }

    fun gutenbergFile(id: String): RemoteFile? = gutenbergFile(
        get("https://www.gutenberg.org/ebooks/$id.opds"), id)
    fun archiveFile(id: String): RemoteFile? {
        // Every character except letters, digits, dot, underscore and hyphen is removed, so "ab/c
        // 1" becomes "abc1".
        val safe = id.replace(Regex("[^A-Za-z0-9._-]"), "")
        // An id that is blank after stripping returns null without a request.
        if (safe.isBlank()) return null
        return archiveFile(get("https://archive.org/metadata/$safe"), safe)
    }
}
