/*
 * Polls QrLogin with the token; any thrown failure becomes the plain status string "error".
 */
package com.selnotra.bookboard.desktop

internal suspend fun QrLogin.loginStatus(token: String): String = runCatching {
    poll(token)
}.getOrDefault("error")
