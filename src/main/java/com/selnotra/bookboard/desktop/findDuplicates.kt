package com.selnotra.bookboard.desktop

import java.io.File

/** Pair each file with a known book stored at another path that is the same book. */
fun findDuplicates(files: List<File>, known: List<LocalBook>): List<Pair<File, LocalBook>> =
    files.mapNotNull { f ->
        val hit = known.firstOrNull { b ->
            b.path != f.absolutePath && sameBook(f, File(b.path))
        }
        // Only the first matching book is paired, and unmatched files are left out. A book whose
        // path equals the file's absolute path never counts as a match.
        if (hit != null) f to hit else null
    }
