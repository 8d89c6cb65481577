/*
 * Keeps a shared set of normalized author names whose catalog rows are hidden, and loads it lazily
 * through ensure. ensure fetches every page of the remote author list, keeps authors with id 14 or
 * without verification, and saves them to a JSON cache file. When the fetch fails or finds
 * nothing, it falls back to that cache, and it throws if both fail. blocks and catalogRowHidden
 * read the set without locking, so until ensure has succeeded, blocks returns false for every
 * name.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal object HiddenAuthors {
    private val lock = Any()
    /**
     * Volatile, so readers in blocks see a new set as soon as ensure assigns it; the set is
     * replaced whole rather than modified.
     */
    @Volatile private var names: Set<String> = emptySet()
    /**
     * Epoch milliseconds before which ensure does nothing; the start value 0 forces a load on the
     * first call.
     */
    @Volatile private var freshUntil: Long = 0
    private var cacheFile: File = File(System.getProperty("user.home"), ".bookboard-desktop/hidden-authors.json")

    /**
     * Both sides go through authorKey, so "  The   Author " matches the stored "the author"; a
     * blank name never blocks.
     */
    fun blocks(authorName: String): Boolean {
        val key = authorKey(authorName)
        return key.isNotEmpty() && names.contains(key)
    }

    /**
     * The unlocked check avoids contention, and the locked recheck stops a waiting thread from
     * fetching again after another thread has finished.
     */
    fun ensure(now: Long = System.currentTimeMillis()) {
        if (now < freshUntil) return
        synchronized(lock) {
            if (now < freshUntil) return
            val cached = readHiddenAuthorCache(cacheFile)
            // Any fetch exception becomes null, and an empty result is treated the same as a
            // failure.
            val fresh = runCatching { fetchNames() }.getOrNull()
            if (!fresh.isNullOrEmpty()) {
                names = fresh
                // A fetched list stays fresh for a day, a cached fallback for an hour.
                freshUntil = now + 86_400_000L
                writeHiddenAuthorCache(cacheFile, now, fresh)
                return
            }
            if (cached != null) {
                names = cached.names
                // At now = 1,000 a cache fallback sets freshUntil to 3,601,000, while a successful
                // fetch would set 86,401,000.
                freshUntil = now + 3_600_000L
                return
            }
            // freshUntil is left unchanged, so the next call tries again.
            throw IllegalStateException("Author list could not load.")
        }
    }

    /**
     * Page 1 is fetched alone to read the pagination; pages 2 and later run on eight threads and
     * their results are collected job by job.
     */
    private fun fetchNames(): Set<String> {
        val first = catalogGet(catalogQuery("https://catalog-api.example/api/author-list", mapOf("page" to "1")))
        val root = JSONObject(first)
        val total = root.optJSONObject("pagination")?.optInt("total_items") ?: 0
        val pages = root.optJSONObject("pagination")?.optInt("totalPages") ?: 1
        // Zero items, a missing data array or a page count outside 1..800 aborts the whole fetch.
        if (total <= 0 || pages !in 1..800 || root.optJSONArray("data") == null) {
            throw IllegalStateException("Author list could not load.")
        }
        val found = HashSet<String>()
        found.addAll(hiddenAuthorKeys(first))
        if (pages == 1) return found
        val pool = Executors.newFixedThreadPool(8)
        return try {
            val jobs = (2..pages).map { page ->
                pool.submit<Set<String>> {
                    hiddenAuthorKeys(
                        catalogGet(catalogQuery("https://catalog-api.example/api/author-list", mapOf("page" to page.toString()))),
                    )
                }
            }
            // Each page waits up to 45 seconds; a timeout or a failed page throws, and ensure then
            // falls back to the cache.
            jobs.forEach { found.addAll(it.get(45, TimeUnit.SECONDS)) }
            found
        } finally {
            // shutdownNow interrupts jobs that are still running when an earlier page throws.
            pool.shutdownNow()
        }
    }
}

/**
 * For example, "  A  B\tC " becomes "a b c".
 */
internal fun authorKey(name: String): String {
    return name.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
}

/**
 * Only Boolean true, or a value whose trimmed text equals "true" in any case, counts; false, null
 * and other text do not.
 */
internal fun authorVerified(value: Any?): Boolean {
    return when (value) {
        true -> true
        is Boolean -> false
        null -> false
        else -> value.toString().trim().equals("true", true)
    }
}

internal fun hiddenAuthorKeys(json: String): Set<String> {
    val data = JSONObject(json).optJSONArray("data") ?: return emptySet()
    val keys = LinkedHashSet<String>()
    for (index in 0 until data.length()) {
        val row = data.optJSONObject(index) ?: continue
        val id = row.opt("author_id")?.toString()?.trim()?.toIntOrNull()
        val verified = authorVerified(row.opt("isAuthorVerified"))
        // A row is skipped only when it is verified and not author 14, so author 14 is always
        // kept; an id that is missing or not numeric never equals 14.
        if (id != 14 && verified) continue
        authorKey(row.optString("name")).takeIf { it.isNotEmpty() }?.let(keys::add)
    }
    return keys
}

// A catalog row is hidden when its author_id is 14, when it explicitly marks the
// author as not verified, or when the author's name is on the hidden list.
internal fun catalogRowHidden(book: JSONObject, authorName: String): Boolean {
    if (book.opt("author_id")?.toString()?.trim()?.toIntOrNull() == 14) return true
    if (book.has("isAuthorVerified") && !authorVerified(book.opt("isAuthorVerified"))) return true
    return HiddenAuthors.blocks(authorName)
}

internal fun readHiddenAuthorCache(file: File): HiddenAuthorCache? {
    // A file that is missing, empty or over 1,000,000 bytes is ignored without being read.
    if (!file.isFile || file.length() <= 0 || file.length() > 1_000_000L) return null
    return runCatching {
        val root = JSONObject(file.readText())
        val fetchedAt = root.optLong("fetchedAt")
        // runCatching is inline, so these return null statements exit readHiddenAuthorCache
        // itself.
        val array = root.optJSONArray("names") ?: return null
        if (fetchedAt <= 0) return null
        val names =
            buildSet {
                for (index in 0 until array.length()) {
                    authorKey(array.optString(index)).takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        if (names.isEmpty()) return null
        HiddenAuthorCache(fetchedAt, names)
    }.getOrNull()
}

internal fun writeHiddenAuthorCache(file: File, fetchedAt: Long, names: Set<String>) {
    val array = JSONArray()
    names.map(::authorKey)
        .filter { it.isNotEmpty() }
        .distinct()
        .sorted()
        .forEach { array.put(it) }
    // Nothing is written when no non-empty keys remain, which leaves the existing cache file as it
    // was.
    if (array.length() == 0) return
    val parent = file.parentFile ?: return
    parent.mkdirs()
    // The text is written to a .tmp sibling that is then renamed over the target; if renameTo
    // fails, the text is copied across and the temp file is deleted.
    val temp = File(parent, "${file.name}.tmp")
    temp.writeText(JSONObject().put("fetchedAt", fetchedAt).put("names", array).toString())
    if (!temp.renameTo(file)) {
        file.writeText(temp.readText())
        temp.delete()
    }
}
