package com.selnotra.bookboard.desktop

/**
 * Source feeds supported by Bookboard.
 */
enum class RemoteSource { BOOKBOARD, GUTENBERG, ARCHIVE }
