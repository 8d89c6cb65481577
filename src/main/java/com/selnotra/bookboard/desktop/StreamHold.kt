/*
 * Shares a done flag, an error and an expected count across threads.
 */
package com.selnotra.bookboard.desktop

internal class StreamHold {
    @Volatile var done = false
    @Volatile var error: Exception? = null
    @Volatile var expected = 0L
}
