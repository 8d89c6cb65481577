package com.selnotra.bookboard.desktop

/**
 * A composed dashboard — its rows and categories — stamped with the moment of
 * the fetch that produced it.
 */
data class DashboardSnapshot(
    val fetchedAt: Long,
    val rows: List<DashRow>,
    val categories: List<StoreCategory>,
)
