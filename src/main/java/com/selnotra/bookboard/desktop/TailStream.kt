/*
 * Streams a file whose writer may still be adding to it, blocking and polling every 40 ms rather
 * than ending early. Reads stay behind the growing end until done() is true, then continue to the
 * real end. stop() ends the stream at once. onWait(true) marks the start of a wait, and
 * onWait(false) marks readable data again.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

internal class TailStream(
    file: File,
    private val done: () -> Boolean,
    private val stop: () -> Boolean,
    private val onWait: (Boolean) -> Unit,
) : InputStream() {
    private val raf = RandomAccessFile(file, "r")
    private val path = file

    override fun read(): Int {
        val one = ByteArray(1)
        val count = read(one, 0, 1)
        // Masking keeps byte 0xFF as 255, so it is not mistaken for end of stream.
        return if (count < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var waiting = false
        while (!stop()) {
            // While the file is still growing, stay 16 KB behind its current end.
            val safe = if (done()) path.length() else (path.length() - 16_384).coerceAtLeast(0)
            val pos = raf.filePointer
            if (pos < safe) {
                if (waiting) onWait(false)
                val count = raf.read(b, off, minOf(len.toLong(), safe - pos).toInt())
                if (count > 0) return count
            }
            if (done() && raf.filePointer >= path.length()) return -1
            if (!waiting) {
                waiting = true
                onWait(true)
            }
            // Poll again shortly for more bytes.
            Thread.sleep(40)
        }
        return -1
    }

    override fun close() { runCatching { raf.close() } }
}
