package com.selnotra.bookboard.desktop

import java.io.File

/**
 * Audio ready for the player. A temporary file is shredded when the track closes.
 */
class AudioTrack(val file: File, private val temporary: Boolean) : AutoCloseable {
    override fun close() {
        // Only temporary files are shredded; caller-owned files are left in place.
        if (temporary) Vault.shred(file)
    }
}
