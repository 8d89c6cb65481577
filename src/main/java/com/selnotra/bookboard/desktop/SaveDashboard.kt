package com.selnotra.bookboard.desktop

import java.io.File

/** Persist a loaded dashboard to the cache file. */
internal fun saveDashboard(cacheFile: File, fetchedAt: Long, rows: List<DashRow>, feed: Pair<List<DashRow>, List<StoreCategory>>) {
    // The feed contributes only its categories. The rows come from the separate list.
    writeDashboardCache(cacheFile, fetchedAt, rows, feed.second)
}
