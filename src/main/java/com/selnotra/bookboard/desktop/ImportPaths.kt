package com.selnotra.bookboard.desktop

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import a set of picked files, skipping those that duplicate a known book; switch to the library after
 *  importing. */
internal suspend fun AppModel.importPaths(files: List<File>, replaceFolder: Boolean, folders: List<String>, known: List<LocalBook>) {
    // Keep the file I/O off the UI thread.
    val duplicates = withContext(Dispatchers.IO) {
        // Each picked file is paired with the first known book it matches; files with no match are
        // dropped.
        files.mapNotNull { file ->
            val match = known.firstOrNull { it.sameBookAs(file) } ?: return@mapNotNull null
            file to match
        }
    }
    // A file counts as new only if it matched no known book. It is recorded by its absolute path.
    val new = files.filter { file -> duplicates.none { it.first == file } }.map { it.absolutePath }
    // Record when each new book was added; books that already have a timestamp keep it.
    val now = System.currentTimeMillis()
    val addedAt = store.saved.addedAt.toMutableMap()
    new.forEach { addedAt.putIfAbsent(it, now) }
    // When replacing the folder, the first entry becomes the library folder and the rest are imported.
    val newFolder = if (replaceFolder) folders.firstOrNull() else null
    // Without replacement, every folder is imported and the library folder stays unchanged.
    val newFolders = if (replaceFolder) folders.drop(1) else folders
    // Distinct guards against double-counting when the same file shows up in both 'new' and 'newFolders',
    // or appears more than once in either list.
    store.saved = store.saved.copy(
        folder = newFolder ?: store.saved.folder,
        imports = (store.saved.imports + new + newFolders).distinct(),
        hidden = (store.saved.hidden - new.toSet()) - newFolders.toSet(),
        addedAt = addedAt,
    )
    store.write()
    status = when {
        // With no duplicates, any earlier status message is cleared.
        duplicates.isEmpty() -> null
        // The message names the book only when nothing at all was added.
        new.isEmpty() && newFolders.isEmpty() && newFolder == null ->
            "Already in your library as “${duplicates.first().second.title}”."
        else -> "Skipped ${duplicates.size} duplicate ${if (duplicates.size == 1) "book" else "books"}."
    }
    refresh()
    showLibrary()
}
