/*
 * A titled shelf of books; cached rows need a title and books.
 */
package com.selnotra.bookboard.desktop

data class DashRow(val title: String, val books: List<RemoteBook>)
