/*
 * Holds the books found, their cached metadata keyed by string, and a capped flag.
 */
package com.selnotra.bookboard.desktop

data class Scan(
    val books: List<LocalBook>,
    val meta: Map<String, CachedMeta>,
    val capped: Boolean,
)
