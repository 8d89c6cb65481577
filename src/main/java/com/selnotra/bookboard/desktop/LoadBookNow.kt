/*
 * Loads a book file with its LocalBook record via model.loadBook.
 */
package com.selnotra.bookboard.desktop

import java.io.File

internal fun loadBookNow(model: AppModel, file: File, known: LocalBook): LoadedBook =
    model.loadBook(file, known)
