package com.selnotra.bookboard.desktop

import java.io.File

/** Open each of the given files. */
internal fun openFiles(files: List<File>, model: AppModel) {
    // Files open in list order; an empty list opens nothing.
    files.forEach { model.openExternal(it) }
}
