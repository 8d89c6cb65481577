package com.selnotra.bookboard.desktop

/** Persisted reading annotation (highlight/note). */
data class Annotation(
    val chapter: Int = 0,
    val paragraph: Int = 0,
    val page: Int = 0,
    val color: String = "AMBER",
    val text: String = "",
    val note: String = "",
)
