package com.selnotra.bookboard.desktop

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * On-disk book covers, stored as `covers/<hash>.img` under a root directory.
 * The file holds the image bytes exactly as given, never a re-encoding.
 * A `.none` marker beside it records a fetch that came up empty.
 */
object Covers {

    /**
     * The cached image bytes, or null when there is no file, its size is out of
     * range, or its bytes are not an image.
     */
    fun read(root: File, bookPath: String): ByteArray? {
        val f = imageFile(root, bookPath)
        // Files under 32 bytes are a miss here although isImage accepts 12; oversized files are
        // rejected before any read.
        if (!f.isFile || f.length() !in 32..2_000_000L) return null
        val bytes = f.readBytes()
        return bytes.takeIf(::isImage) // a renamed html error page must not reach
        //                                Skia decoding and wedge the UI thread
    }

    /**
     * Store image bytes as-is. Returns the file, null if [bytes] is not an
     * image (which also keeps HTML error pages out of the cache).
     *
     * Writes to a sibling temp file and then moves it over the target.
     */
    fun write(root: File, bookPath: String, bytes: ByteArray): File? {
        if (!isImage(bytes)) return null
        val target = imageFile(root, bookPath)
        target.parentFile.mkdirs()
        val tmp = File(target.path + ".part")
        tmp.writeBytes(bytes)
        // File.renameTo need not replace an existing file on every platform, so the old one goes
        // first; a read in between sees a miss.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
            // Fall back to a plain move when the rename is refused.
            Files.move(tmp.toPath(), target.toPath())
        }
        // The hit supersedes any failure marker.
        marker(root, bookPath).delete()
        return target
    }

    /** True if an earlier fetch of this cover came up empty. */
    fun missed(root: File, bookPath: String): Boolean = marker(root, bookPath).isFile

    /** Record a failed fetch so later runs can see it through [missed]. */
    fun markMissing(root: File, bookPath: String) {
        val m = marker(root, bookPath)
        m.parentFile.mkdirs()
        // Only the marker's existence is checked; an existing marker is left untouched.
        if (!m.exists()) m.writeBytes(byteArrayOf(0))
    }

    /**
     * Dropping both image and marker lets the next lookup fetch again.
     */
    fun delete(root: File, bookPath: String) {
        imageFile(root, bookPath).delete()
        marker(root, bookPath).delete()
    }

    /** JPEG / PNG / GIF / WEBP, recognised by their leading bytes. */
    fun isImage(bytes: ByteArray): Boolean {
        // The 12-byte floor keeps every index below in range, up to the WEBP bytes 8..11.
        if (bytes.size !in 12..2_000_000) return false
        val jpeg = bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        val png = bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte()
        val gif = bytes[0] == 0x47.toByte() && bytes[1] == 0x49.toByte() && bytes[2] == 0x46.toByte()
        val riff = bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray())
        val webp = riff && bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray())
        return jpeg || png || gif || webp
    }

    private fun imageFile(root: File, bookPath: String): File {
        // The first 32 hex chars (128 bits) of SHA-256 over the UTF-8 path give a fixed,
        // filesystem-safe name.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(bookPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)
        return File(File(root, "covers"), "$hash.img")
    }

    private fun marker(root: File, bookPath: String): File =
        File(imageFile(root, bookPath).path + ".none")
}
