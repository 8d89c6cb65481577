package com.selnotra.bookboard.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A fresh copy of the cloud shelves, or null when fetching them fails. */
internal suspend fun freshLibrary(model: AppModel): List<CloudBook>? =
    withContext(Dispatchers.IO) {
        // Any exception thrown while fetching becomes null instead of reaching the caller.
        runCatching { QrLogin(model.store.dir).libraryShelves() }.getOrNull()
    }
