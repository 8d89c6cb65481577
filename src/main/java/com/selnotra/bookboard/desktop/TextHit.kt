package com.selnotra.bookboard.desktop

/** A search match with its location and a preview. */
data class TextHit(val chapter: Int, val paragraph: Int, val page: Int, private val preview: String)
