package com.selnotra.bookboard.desktop

import java.io.File

/** Disk persistence for the whole library ([Saved]). */
internal class Store(val dir: File) {
    private val file = File(dir, "library.json")
    private val downloads = File(dir, "downloads")
    var saved: Saved = Saved()

    fun load() {
        dir.mkdirs(); downloads.mkdirs()
        // A missing library file loads as an empty library.
        saved = if (file.isFile) StoreFormat.read(file.readText()) else Saved()
    }

    /** Writes to a temp file first, then moves it over the library file (copying if the rename fails). */
    fun write() {
        dir.mkdirs(); downloads.mkdirs()
        val tmp = File(dir, "library.json.tmp")
        tmp.writeText(StoreFormat.write(saved))
        // renameTo can fail where the target already exists, so the contents are copied over
        // instead and the temp file removed.
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }
}
