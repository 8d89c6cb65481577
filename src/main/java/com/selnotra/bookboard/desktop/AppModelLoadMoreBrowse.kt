/*
 * Fetches the next browse page off the main thread, alongside a category's subcategories when
 * needed, and merges it into AppModel's browse state. Generation, title and sub id captured at
 * launch let a stale load drop its result.
 */
package com.selnotra.bookboard.desktop

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Loads the next browse page (and the subcategories on a first category page), then publishes it if the browse view is unchanged. */
internal suspend fun AppModel.loadMoreBrowseJob(
    scope: CoroutineScope,
    target: BrowseTarget,
    next: Int,
    gen: Int,
    subId: String,
    categoryId: String?,
    sub: StoreCategory?
) {
    // Subcategories are fetched only for page 1 of a category with none loaded yet.
    val needSubs = target.mode == BrowseMode.CATEGORY && browseSubs.isEmpty() && next == 1
    val subsJob = if (needSubs) scope.async(Dispatchers.IO) {
        runCatching { Catalog.subcategories(target.key) }.getOrDefault(emptyList())
    } else {
        scope.async { emptyList<StoreCategory>() }
    }
    val result = runCatching { withContext(Dispatchers.IO) { loadMoreBrowsePage(target, next, categoryId ?: "", sub) } }
    // Cancellation is rethrown so runCatching does not report it as a load error.
    if (result.exceptionOrNull() is CancellationException) throw result.exceptionOrNull()!!
    val loadedSubs = if (needSubs) subsJob.await() else emptyList()
    // Any change since launch means the view moved on, so nothing is published.
    if (!scope.isActive || gen != browseGen || browse?.title != target.title || browseSubId != subId) return

    if (loadedSubs.isNotEmpty()) browseSubs = loadedSubs
    // Hits whose key is already shown are dropped; a page adding none stops further paging.
    result.fold(
        onSuccess = { page ->
            val seen = browseBooks.map { it.key }.toSet()
            val fresh = page.hits.filter { it.key !in seen }
            browseBooks = browseBooks + fresh
            browsePage = next
            browseHasMore = page.hasMore && fresh.isNotEmpty()
            browseError = if (browseBooks.isEmpty()) "No books in this list yet." else null
        },
        onFailure = {
            browseHasMore = false
            if (browseBooks.isEmpty()) browseError = it.message ?: "This list could not load."
        }
    )
    browseLoading = false
}
