/*
 * Merges extra origins into the saved state, then writes the store.
 */
package com.selnotra.bookboard.desktop

fun AppModel.saveOrigins(extra: Map<String, String>) {
    // Keys in extra override existing origins with the same key.
    store.saved = store.saved.copy(origins = store.saved.origins + extra)
    store.write()
}
