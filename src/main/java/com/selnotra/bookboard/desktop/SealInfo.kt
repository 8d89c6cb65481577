package com.selnotra.bookboard.desktop

/** Book identity recorded for a sealed file. */
data class SealInfo(val format: BookFormat, val title: String, val author: String)
