package com.selnotra.bookboard.desktop

/** A store shelf category. */
data class StoreCategory(
    val id: String,
    val name: String,
    val coverUrl: String? = null,
    val type: String = "",
    val subId: String = "",
)
