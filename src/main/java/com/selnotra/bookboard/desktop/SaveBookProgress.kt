package com.selnotra.bookboard.desktop

/** Report the 0–1 download progress to the model. */
internal suspend fun saveBookProgress(model: AppModel, fraction: Float) {
    // Stored as given, so callers must keep it within 0–1.
    model.downloadProgress = fraction
}
