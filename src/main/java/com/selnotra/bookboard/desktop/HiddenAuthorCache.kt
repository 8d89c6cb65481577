package com.selnotra.bookboard.desktop

// Saved copy of the hidden author list, used when the live list cannot be fetched.
internal data class HiddenAuthorCache(
    private val fetchedAt: Long,
    val names: Set<String>,
)
