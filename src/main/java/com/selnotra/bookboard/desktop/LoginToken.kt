package com.selnotra.bookboard.desktop

/**
 * Returns whatever start yields; unlike loginStatus, failures here propagate to the caller.
 */
private suspend fun QrLogin.loginToken(): String = start()
