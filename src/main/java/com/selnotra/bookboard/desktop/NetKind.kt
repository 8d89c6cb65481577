package com.selnotra.bookboard.desktop

/** The kinds of network request the app may make. */
internal enum class NetKind { SEARCH, FILE, COVER, DICTIONARY }
