package com.selnotra.bookboard.desktop

/** Load one shelf, dropping it when it has no books. */
suspend fun loadShelfRow(shelf: ShelfQuery): DashRow? {
    // Any failure counts as no books, so the shelf is dropped instead of the error propagating.
    val books = runCatching {
        Catalog.categoryBooks(shelf.categoryId, shelf.categoryType)
    }.getOrDefault(emptyList())
    return if (books.isEmpty()) null else DashRow(shelf.title, books)
}
