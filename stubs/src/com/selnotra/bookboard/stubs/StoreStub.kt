// Stand-in for the BookBoard store API (store-api.example) and its catalog API (catalog-api.example):
// book search and category lists, book detail, the dashboard feed and its shelves, subcategories,
// the author list, book files and covers, all read from stubs/data (catalog.json, authors.json, books/, covers/).
package com.selnotra.bookboard.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Store rows a page. */
private const val PAGE_SIZE = 10

/** Authors a page of the author list. */
private const val AUTHOR_PAGE_SIZE = 5

/** The store's book fields that a list row carries as they are. */
private val rowFields = arrayOf("book_id", "title", "author_name", "author_id", "isAuthorVerified", "category_id",
    "subcategory_id", "category_type", "format", "price")

/** Serves the store and catalog APIs over the catalog in [data]. */
class StoreStub(private val data: File) : StubHost {
    private val catalog = JSONObject(File(data, "catalog.json").readText())
    private val books = objects(catalog.getJSONArray("books"))
    private val categories = objects(catalog.getJSONArray("categories"))
    private val authors = objects(JSONArray(File(data, "authors.json").readText()))

    override fun handle(request: StubRequest): StubResponse = when {
        request.path == "/api/book-list" -> bookList(request)
        request.path == "/api/book-detail" && request.method == "POST" -> detail(JSONObject(request.body))
        request.path == "/api/dashboard-detail" -> dashboard(request)
        request.path == "/api/sub-category-list" && request.method == "POST" ->
            subcategories(parseQuery(request.body)["category_id"]?.firstOrNull().orEmpty())
        request.path == "/api/author-list" -> paged(authors, request.param("page"), AUTHOR_PAGE_SIZE)
        request.path.startsWith("/files/") -> bookFile(request.path.removePrefix("/files/"))
        request.path.startsWith("/covers/") -> dataFile(File(data, "covers"), request.path.removePrefix("/covers/"))
        else -> notFound()
    }

    /** A search (`search_text`) or a category's books (`category_id`, `subcategory_id`, `category_type`), a page of rows. */
    private fun bookList(request: StubRequest): StubResponse {
        val text = request.param("search_text")
        val category = request.param("category_id").orEmpty()
        val sub = request.param("subcategory_id").orEmpty()
        val type = request.param("category_type").orEmpty()
        val found = books.filter {
            if (text != null) matches(text, it.getString("title") + " " + it.getString("author_name"))
            else it.optString("category_id") == category && (sub.isEmpty() || it.optString("subcategory_id") == sub) &&
                (type.isEmpty() || it.getString("category_type") == type)
        }
        return paged(found.map(::row), request.param("page"), PAGE_SIZE)
    }

    /** One book's row with its description, pages, language (English unless named) and sample. */
    private fun detail(body: JSONObject): StubResponse {
        val book = books.find { it.optString("book_id") == body.opt("book_id")?.toString() }
            ?: return refused("Book not found.")
        val info = row(book).put("description", book.getString("description")).put("pages", book.getString("pages"))
            .put("language", book.optString("language", "English"))
        book.optString("sample").takeIf { it.isNotEmpty() }?.let {
            info.put("sample_url", "/files/$it").put("sample_size", File(data, "books/$it").length())
        }
        return ok(info)
    }

    /** A shelf's page (`type`) or, without one, the feed: every shelf's first rows and the categories. */
    private fun dashboard(request: StubRequest): StubResponse {
        val type = request.param("category_type").orEmpty()
        val shown = books.filter { type.isEmpty() || it.getString("category_type") == type }
        request.param("type")?.let { shelf ->
            return paged(shown.filter { shelf in it.getJSONArray("shelves").toList() }.map(::row), request.param("page"), PAGE_SIZE)
        }
        val feed = JSONObject()
        for (shelf in listOf("popular_book", "recommended_book", "top_search_book", "top_sell_book")) {
            feed.put(shelf, JSONArray(shown.filter { shelf in it.getJSONArray("shelves").toList() }.take(PAGE_SIZE).map(::row)))
        }
        feed.put("categories", JSONArray(categories.filter { type.isEmpty() || it.getString("type") == type }.map {
            JSONObject().put("category_id", it.getInt("id")).put("category_name", it.getString("name"))
                .put("category_image", "/covers/" + it.getString("cover")).put("category_type", it.getString("type"))
        }))
        return ok(feed)
    }

    /** The subcategories of [categoryId]. */
    private fun subcategories(categoryId: String): StubResponse {
        val category = categories.find { it.optString("id") == categoryId }
            ?: return refused("Category not found.")
        return ok(JSONArray(objects(category.getJSONArray("subs")).map {
            JSONObject().put("subcategory_id", it.getInt("id")).put("subcategory_name", it.getString("name"))
                .put("category_id", category.getInt("id"))
        }))
    }

    /** A book file: only a free book's own file or a sample; a paid book's full file is never served. */
    private fun bookFile(name: String): StubResponse {
        val free = books.any { it.optString("file") == name && it.optDouble("price", 0.0) <= 0 }
        return if (free || books.any { it.optString("sample") == name }) dataFile(File(data, "books"), name) else notFound()
    }

    /** A book as a list row: paid books name only their sample, never a file. */
    private fun row(book: JSONObject): JSONObject {
        val row = JSONObject(book, *rowFields).put("cover_image", "/covers/" + book.getString("cover"))
        val file = book.optString("file")
        if (file.isNotEmpty() && book.optDouble("price", 0.0) <= 0) {
            row.put("file_url", "/files/$file").put("file_size", File(data, "books/$file").length())
        }
        return row
    }
}

/** The objects of [array]. */
internal fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map(array::getJSONObject)

/** Whether every word of [query] starts a word of [text] (case-insensitive); a blank query matches all. */
internal fun matches(query: String, text: String): Boolean {
    val have = words(text)
    return words(query).all { word -> have.any { it.startsWith(word) } }
}

/** The lower-case words of [text]. */
internal fun words(text: String): List<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/** A store answer with status true and [data]. */
private fun ok(data: Any): StubResponse = json(200, JSONObject().put("status", true).put("message", "Success").put("data", data).toString())

/** A store answer with status false and [message], sent with 200 as the store does. */
private fun refused(message: String): StubResponse = json(200, JSONObject().put("status", false).put("message", message).toString())

/** Page [pageText] of [rows] with its pagination; page 0 and a missing page mean the first. */
private fun paged(rows: List<JSONObject>, pageText: String?, size: Int): StubResponse {
    val page = (pageText?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val pages = (rows.size + size - 1) / size
    val pagination = JSONObject().put("current_page", page).put("per_page", size).put("total_items", rows.size)
        .put("totalPages", pages)
    return json(200, JSONObject().put("status", true).put("message", "Success")
        .put("data", JSONArray(rows.drop((page - 1) * size).take(size))).put("pagination", pagination).toString())
}

/** The file [name] in [folder] with a type from its extension; a name that could leave the folder is a 404. */
internal fun dataFile(folder: File, name: String): StubResponse {
    val file = File(folder, name)
    if (!name.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")) || !file.isFile) return notFound()
    val type = mapOf("epub" to "application/epub+zip", "pdf" to "application/pdf", "mp3" to "audio/mpeg", "png" to "image/png")
    return StubResponse(200, file.readBytes(), type[file.extension] ?: "application/octet-stream")
}
