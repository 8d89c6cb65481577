package com.selnotra.bookboard.desktop

/**
 * A published release with its notes, download URL and SHA-256 checksum.
 */
data class RemoteRelease(
    val version: String,
    private val notes: String,
    val url: String,
    val sha256: String
)
