/*
 * Downloader throws this when a fetched file fails its format check; the message is fixed.
 */
package com.selnotra.bookboard.desktop

internal class InvalidDownloadException : IllegalStateException("The download was not a valid book file.")
