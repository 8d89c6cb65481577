package com.selnotra.bookboard.desktop

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Process-wide hidden author set, refreshed under a lock with a double check.
 */
internal object HiddenAuthors {
    private val lock = Any()
    /**
     * Volatile so blocks() can read without taking the lock.
     */
    @Volatile private var names: Set<String> = emptySet()
    @Volatile private var freshUntil: Long = 0
    private var cacheFile: File = File(System.getProperty("user.home"), ".bookboard-desktop/hidden-authors.json")

    fun blocks(authorName: String): Boolean {
        val key = authorKey(authorName)
        return key.isNotEmpty() && names.contains(key)
    }

    fun ensure(now: Long = System.currentTimeMillis()) {
        // This check skips the lock when the list is fresh. The second check stops waiting callers
        // from fetching again.
        if (now < freshUntil) return
        synchronized(lock) {
            if (now < freshUntil) return
            // The cache is read first so it is ready as a fallback.
            val cached = readHiddenAuthorCache(cacheFile)
            // A thrown error and an empty result both fall through to the cache.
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
                // The cache's fetchedAt is not checked. Any readable cache serves for one hour.
                freshUntil = now + 3_600_000L
                return
            }
            // freshUntil is left unchanged, so the next call tries again.
            throw IllegalStateException("Author list could not load.")
        }
    }

    private fun fetchNames(): Set<String> {
        val first = catalogGet(catalogQuery("https://catalog-api.example/api/author-list", mapOf("page" to "1")))
        val root = JSONObject(first)
        val total = root.optJSONObject("pagination")?.optInt("total_items") ?: 0
        val pages = root.optJSONObject("pagination")?.optInt("totalPages") ?: 1
        // Page 1 must report items, between 1 and 800 pages, and a data array.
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
            // Pages are awaited in order for up to 45 s each. Any timeout or failure fails the
            // whole fetch.
            jobs.forEach { found.addAll(it.get(45, TimeUnit.SECONDS)) }
            found
        } finally {
            // shutdownNow interrupts pages still running after a failure.
            pool.shutdownNow()
        }
    }
}
