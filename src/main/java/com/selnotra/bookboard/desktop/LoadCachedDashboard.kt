package com.selnotra.bookboard.desktop

import java.io.File

/** The persisted shelves cache. */
internal fun loadCachedDashboard(cacheFile: File): DashboardSnapshot? = readDashboardCache(cacheFile)
