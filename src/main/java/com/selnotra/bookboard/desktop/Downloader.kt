/*
 * Fetches a remote book file over HTTP and writes it to local storage in one of two ways. download
 * returns at once when Vault.peek finds the vault target. Otherwise it writes a sibling .part file
 * under a cap that depends on the format, checks the result with valid, hands it to Vault.seal and
 * shreds the part file afterwards. stream writes an MP3 straight to a given destination under the
 * audiobook cap and shreds it on any failure.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.time.Duration

internal object Downloader {
    fun download(root: File, book: RemoteBook, file: RemoteFile, onProgress: (Long, Long) -> Unit): File {
        Vault.prepare(root)
        val target = Vault.path(root, book.key)
        // An entry already present at the target is returned without any network call.
        if (Vault.peek(target) != null) return target
        val part = File(target.path + ".part")
        val response = openStream(file.url, NetKind.FILE, Duration.ofMinutes(10))
        response.body().use { body ->
            if (response.statusCode() !in 200..299) {
                throw IllegalStateException("Download failed (HTTP ${response.statusCode()}).")
            }
            // Audiobooks may be up to 250 MiB, other books up to 150 MiB.
            val cap = if (file.format == BookFormat.MP3) 262_144_000L else 157_286_400L
            // Content-Length is preferred; without that header, the catalog's sizeBytes is the
            // expected total.
            val total = response.headers().firstValueAsLong("Content-Length").orElse(file.sizeBytes)
            // This rejects the file before any byte is written: a 200,000,000-byte MP3 fits under
            // 262,144,000, but a 160,000,000-byte file in any other format exceeds 157,286,400.
            if (total > cap) throw TooLargeException()
            try {
                writeCapped(body, part, total, cap, onProgress)
            } catch (error: Throwable) {
                Vault.shred(part)
                throw error
            }
        }
        // The format check runs only after the body stream has closed, so a file that fails it
        // never reaches the vault.
        if (!valid(part, file.format)) {
            Vault.shred(part)
            throw InvalidDownloadException()
        }
        try {
            // The finally block shreds the part file whether seal succeeds or throws.
            Vault.seal(root, target, part, file.format, book.title, book.author)
        } finally {
            Vault.shred(part)
        }
        return target
    }

    fun stream(dest: File, file: RemoteFile, onProgress: (Long, Long) -> Unit) {
        // error throws IllegalStateException, so only MP3 files reach the network.
        if (file.format != BookFormat.MP3) error("Only an audiobook can stream.")
        dest.parentFile?.mkdirs()
        // Any earlier file at dest is removed before the new copy is written.
        if (dest.exists()) dest.delete()
        val response = openStream(file.url, NetKind.FILE, Duration.ofMinutes(10))
        response.body().use { body ->
            if (response.statusCode() !in 200..299) {
                throw IllegalStateException("Playback failed (HTTP ${response.statusCode()}).")
            }
            val total =
                response.headers().firstValueAsLong("Content-Length").orElse(file.sizeBytes)
            if (total > 262_144_000L) throw TooLargeException()
            try {
                writeCapped(body, dest, total, 262_144_000L, onProgress, true)
            } catch (error: Throwable) {
                Vault.shred(dest)
                throw error
            }
        }
        if (!valid(dest, BookFormat.MP3)) {
            Vault.shred(dest)
            throw InvalidDownloadException()
        }
    }
}
