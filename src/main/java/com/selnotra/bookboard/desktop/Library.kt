/*
 * Builds the book list by gathering candidate files from the saved imports, the saved folder and
 * then the vault, in that order, into one map keyed by absolute path, so a later source replaces
 * an earlier entry for the same path. The helpers share the found map, a copy of the cached
 * metadata and a one-element cap flag. Once 4,000 books are held the flag stops every further add.
 * The result carries the sorted books, the updated metadata cache and whether the cap was hit.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.nio.file.Files

fun scanBooks(saved: Saved, vault: File): Scan {
    val meta = saved.meta.toMutableMap()
    val found = LinkedHashMap<String, LocalBook>()
    // An array so the helpers can set the flag for the whole scan; once true, each add function
    // returns at once.
    val capped = booleanArrayOf(false)
    for (entry in saved.imports) {
        val f = File(entry)
        if (f.isDirectory) addDir(capped, saved, found, meta, f, downloaded = false) else addFile(capped, saved, found, meta, f, downloaded = false)
    }
    saved.folder?.let { addDir(capped, saved, found, meta, File(it), downloaded = false) }
    // A failed listing returns null, which is treated as an empty vault.
    for (f in vault.listFiles().orEmpty()) {
        addSealed(capped, saved, found, f)
    }
    val books = found.values
        .sortedWith(compareByDescending<LocalBook> { it.lastOpened }.thenBy { it.title.lowercase() })
    return Scan(books, meta, capped[0])
}

private fun addSealed(capped: BooleanArray, saved: Saved, found: LinkedHashMap<String, LocalBook>, f: File) {
    if (capped[0] || !f.isFile) return
    val info = Vault.peek(f) ?: return
    val path = f.absolutePath
    if (path in saved.hidden) return
    // Checked before inserting, so at most 4,000 entries are kept and the first book past that is
    // dropped.
    if (found.size >= 4_000) { capped[0] = true; return }
    found[path] = LocalBook(
        path,
        info.title.ifBlank { "Saved book" },
        info.author,
        info.format,
        saved.progress[path]?.lastOpened ?: 0L,
        downloaded = true,
    )
}

private fun addFile(
    capped: BooleanArray,
    saved: Saved,
    found: LinkedHashMap<String, LocalBook>,
    meta: MutableMap<String, CachedMeta>,
    f: File,
    downloaded: Boolean,
) {
    if (capped[0] || !f.isFile) return
    val format = formatOf(f) ?: return
    val path = f.absolutePath
    if (path in saved.hidden) return
    if (found.size >= 4_000) { capped[0] = true; return }
    val mtime = f.lastModified()
    val cached = meta[path]
    val (title, author) = when {
        // A user edit is law: it outlives the file's own timestamps.
        cached != null && cached.edited && cached.title.isNotBlank() -> {
            // Records the current timestamp without touching the edited title or author.
            meta[path] = cached.copy(mtime = mtime)
            cached.title to cached.author
        }
        // An unchanged timestamp means the file is not reread.
        cached != null && cached.mtime == mtime && cached.title.isNotBlank() ->
            cached.title to cached.author
        else -> {
            // Prefer the book's own metadata over the filename. EPUB reads its
            // own metadata; other formats get a quick format-specific read.
            if (format == BookFormat.EPUB) {
                val md = readEpubMeta(f)
                // A missing or blank title falls back to the name, e.g. "war.epub" gives "war".
                val t = md?.title?.takeIf { it.isNotBlank() } ?: f.nameWithoutExtension
                val a = md?.author.orEmpty()
                meta[path] = CachedMeta(t, a, mtime)
                t to a
            } else {
                val md = readQuickMeta(f, format)
                if (md != null && md.title.isNotBlank()) {
                    meta[path] = CachedMeta(md.title, md.author, mtime)
                    md.title to md.author
                } else {
                    val t = f.nameWithoutExtension
                    meta[path] = CachedMeta(t, "", mtime)
                    t to ""
                }
            }
        }
    }
    found[path] = LocalBook(
        path,
        title,
        author,
        format,
        saved.progress[path]?.lastOpened ?: 0L,
        downloaded,
    )
}

private fun addDir(
    capped: BooleanArray,
    saved: Saved,
    found: LinkedHashMap<String, LocalBook>,
    meta: MutableMap<String, CachedMeta>,
    dir: File,
    downloaded: Boolean,
) {
    if (!dir.isDirectory || capped[0]) return
    val root = dir.toPath()
    val skip = setOf("build", "node_modules", ".gradle", ".git")
    // Walk errors are swallowed, keeping whatever books were added before the failure.
    runCatching {
        Files.walk(root, 8).use { stream ->
            val it = stream.iterator()
            while (it.hasNext() && !capped[0]) {
                val p = it.next()
                if (!Files.isRegularFile(p)) continue
                val rel = root.relativize(p)
                // Segments are taken relative to the root, so only folders inside it are filtered,
                // and only for non-downloaded scans.
                if (!downloaded && rel.any { seg -> seg.toString() in skip || seg.toString().startsWith(".") }) continue
                addFile(capped, saved, found, meta, p.toFile(), downloaded)
            }
        }
    }
}
