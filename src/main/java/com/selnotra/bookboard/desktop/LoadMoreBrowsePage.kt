/*
 * Fetches the next browse page by the target's mode; LOADED mode returns an empty page with no
 * further pages.
 */
package com.selnotra.bookboard.desktop

internal fun loadMoreBrowsePage(target: BrowseTarget, next: Int, categoryId: String, sub: StoreCategory?): RemotePage =
    when (target.mode) {
        BrowseMode.SHELF -> Catalog.shelfPage(target.key, target.categoryType, next)
        // Only this mode uses categoryId and sub.
        BrowseMode.CATEGORY -> Catalog.categoryPage(categoryId, sub?.subId ?: "", target.categoryType, next)
        BrowseMode.FAMOUS -> Catalog.gutenbergPopularPage(next)
        BrowseMode.LOADED -> RemotePage(emptyList(), false)
    }
