/*
 * Returns the string from QrLogin.start unchanged, for use as the login token.
 */
package com.selnotra.bookboard.desktop

internal suspend fun QrLogin.loginToken(): String = start()
