/*
 * Finishes a QR login with the token on the IO dispatcher, turning any exception into null.
 */
package com.selnotra.bookboard.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finishLogin(
    client: QrLogin,
    token: String,
): Account? = withContext(Dispatchers.IO) {
    runCatching { client.finish(token) }.getOrNull()
}
