package com.selnotra.bookboard.desktop

import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/*
 * Local dashboard cache: one file per tab holding that tab's last snapshot.
 *
 *  - bounded in size — oversized, corrupt, or unreadable files are treated as a
 *    cache miss, never as an error
 *  - only rows with a visible title and at least one book are kept
 *
 * [writeDashboardCache] writes temp-then-rename, so a reader sees the previous
 * snapshot or the new one.
 */

/** Books kept per row. */
private const val MAX_CACHED_BOOKS_PER_ROW = 40

/** Categories kept per snapshot. */
private const val MAX_CACHED_CATEGORIES = 80

/** Larger files are treated as a cache miss on read. */
private const val MAX_CACHED_BYTES = 2_000_000L

/** Six hours. */
private const val DASHBOARD_CACHE_TTL_MS: Long = 6 * 60 * 60 * 1000L

/**
 * Locale.ROOT keeps the lowercase name locale-independent, e.g. HOME gives dashboard-home.json.
 */
fun dashboardCacheFile(dir: File, tab: DashTab): File =
    File(dir, "dashboard-${tab.name.lowercase(Locale.ROOT)}.json")

/**
 * A fetchedAt later than now counts as stale. Fetched at 0h, fresh until just before 6h, stale at
 * exactly 6h.
 */
fun dashboardCacheFresh(snapshot: DashboardSnapshot, now: Long): Boolean =
    snapshot.rows.isNotEmpty() && now >= snapshot.fetchedAt &&
        now - snapshot.fetchedAt < DASHBOARD_CACHE_TTL_MS

/** The cached snapshot, or null. Any failure while parsing is just a miss. */
fun readDashboardCache(file: File): DashboardSnapshot? {
    if (!file.isFile || file.length() <= 0 || file.length() > MAX_CACHED_BYTES) return null
    return runCatching {
        val root = JSONObject(file.readText())
        // A return null inside runCatching leaves readDashboardCache itself. optLong yields 0 when
        // fetchedAt is absent, so that is a miss.
        val fetchedAt = root.optLong("fetchedAt")
        val rowsJson = root.optJSONArray("rows") ?: return null
        if (fetchedAt <= 0) return null

        val rows = ArrayList<DashRow>()
        // At most 12 rows are read, the same cap the writer applies.
        for (i in 0 until rowsJson.length().coerceAtMost(12)) {
            val rowJson = rowsJson.optJSONObject(i) ?: continue
            // Only rows with a title and at least one book survive.
            val title = rowJson.optString("title").trim()
            val booksJson = rowJson.optJSONArray("books") ?: continue
            val books = ArrayList<RemoteBook>()
            for (j in 0 until booksJson.length().coerceAtMost(MAX_CACHED_BOOKS_PER_ROW)) {
                // The continue skips an unparseable book; the cap counts raw entries, so a row can
                // hold fewer than 40.
                books.add(cachedBook(booksJson.optJSONObject(j)) ?: continue)
            }
            if (title.isNotEmpty() && books.isNotEmpty()) rows.add(DashRow(title, books))
        }
        // Categories alone never make a snapshot.
        if (rows.isEmpty()) return null

        val categories = ArrayList<StoreCategory>()
        val categoriesJson = root.optJSONArray("categories")
        if (categoriesJson != null) {
            for (i in 0 until categoriesJson.length().coerceAtMost(MAX_CACHED_CATEGORIES)) {
                val json = categoriesJson.optJSONObject(i) ?: continue
                val id = json.optString("id").trim()
                val name = json.optString("name").trim()
                // matches() needs the whole id to be 1 to 6 digits; any other id drops only that
                // category.
                if (!id.matches(Regex("\\d{1,6}")) || name.isEmpty()) continue
                categories.add(
                    StoreCategory(
                        id = id,
                        name = name,
                        coverUrl = json.optString("coverUrl").trim().ifEmpty { null },
                        type = json.optString("type"),
                    ),
                )
            }
        }

        // Any exception during parsing becomes null through getOrNull.
        DashboardSnapshot(fetchedAt = fetchedAt, rows = rows, categories = categories)
    }.getOrNull()
}

/** Persist a fetched snapshot; nothing is written without a usable row. */
fun writeDashboardCache(
    file: File,
    fetchedAt: Long,
    rows: List<DashRow>,
    categories: List<StoreCategory>,
) {
    // A snapshot with non-positive fetchedAt would be rejected on read, so it is never written.
    if (fetchedAt <= 0 || rows.isEmpty()) return
    val rowsJson = JSONArray()
    rows.take(12).forEach { row ->
        val books = JSONArray()
        row.books
            .take(MAX_CACHED_BOOKS_PER_ROW)
            .forEach { books.put(it.toCacheJson()) }
        // Mirror the read invariant: never persist a row that would render blank.
        if (books.length() == 0 || row.title.isBlank()) return@forEach
        rowsJson.put(JSONObject().put("title", row.title).put("books", books))
    }
    if (rowsJson.length() == 0) return
    val categoriesJson = JSONArray()
    categories.take(MAX_CACHED_CATEGORIES).forEach { category ->
        if (!category.id.matches(Regex("\\d{1,6}")) || category.name.isBlank()) return@forEach
        categoriesJson.put(
            JSONObject().put("id", category.id).put("name", category.name)
                .put("type", category.type).apply {
                    // A blank cover is omitted, which the reader turns into null.
                    category.coverUrl?.let { if (it.isNotBlank()) put("coverUrl", it) }
                },
        )
    }
    // A file with no parent directory writes nothing.
    file.parentFile?.let { parent ->
        parent.mkdirs()
        // Write-then-rename, falling back to copying the text over when the
        // rename is refused.
        val tmp = File(parent, "${file.name}.tmp")
        tmp.writeText(
            JSONObject()
                .put("fetchedAt", fetchedAt)
                .put("rows", rowsJson)
                .put("categories", categoriesJson)
                .toString(),
        )
        // When the rename is refused the text is copied over in place and the temp file removed.
        if (!tmp.renameTo(file)) {
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }
}

private fun cachedBook(json: JSONObject?): RemoteBook? {
    json ?: return null
    // An unknown source name drops just this book, not its row.
    val source = RemoteSource.values().find { it.name == json.optString("source") } ?: return null
    val id = json.optString("id").trim()
    val title = json.optString("title").trim()
    if (id.isEmpty() || title.isEmpty()) return null
    val downloadJson = json.optJSONObject("download")
    // An unknown format or blank url leaves the book without a download; an absent sizeBytes reads
    // as -1.
    val download = downloadJson?.let { d ->
        val format = BookFormat.values().find { it.name == d.optString("format") } ?: return@let null
        val url = d.optString("url").trim()
        if (url.isEmpty()) null else RemoteFile(url, format, d.optLong("sizeBytes", -1))
    }
    return RemoteBook(
        source = source,
        id = id,
        title = title,
        author = json.optString("author"),
        detail = json.optString("detail"),
        coverUrl = json.optString("coverUrl").trim().ifEmpty { null },
        locked = json.optBoolean("locked"),
        download = download,
    )
}

private fun RemoteBook.toCacheJson(): JSONObject {
    val json = JSONObject()
        .put("source", source.name)
        .put("id", id)
        .put("title", title)
        .put("author", author)
        .put("detail", detail)
        .put("locked", locked)
    // Omitting a blank cover lets cachedBook read it back as null.
    coverUrl?.let { if (it.isNotBlank()) json.put("coverUrl", it) }
    download?.let {
        json.put(
            "download",
            JSONObject()
                .put("url", it.url)
                .put("format", it.format.name)
                .put("sizeBytes", it.sizeBytes),
        )
    }
    return json
}
