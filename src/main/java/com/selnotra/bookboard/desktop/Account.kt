package com.selnotra.bookboard.desktop

/** BookBoard account details read from the account panel. */
data class Account(
    val name: String,
    val email: String,
    val mobile: String = "",
    val status: String = "",
    val signedInAt: Long = 0L,
)
