package com.selnotra.bookboard.desktop

/** Adopt moved files into the vault, remap saved keys to their new names, and scan the shelf. */
internal suspend fun scanLibrary(model: AppModel): Pair<Saved, Scan> {
    val moved = Vault.adopt(model.store.dir)
    var fresh = model.store.saved
    if (moved.isNotEmpty()) {
        // Keys absent from the moved map keep their current name.
        fun fix(k: String) = moved[k] ?: k
        fresh = fresh.copy(
            hidden = fresh.hidden.map(::fix).toSet(),
            progress = fresh.progress.mapKeys { fix(it.key) },
            meta = fresh.meta.mapKeys { fix(it.key) },
        )
    }
    // The scan uses the remapped state, so saved entries match adopted files.
    val scan = scanBooks(fresh, Vault.directory(model.store.dir))
    return fresh to scan
}
