/*
 * Maps one cloud library entry onto an unlocked BOOKBOARD RemoteBook.
 */
package com.selnotra.bookboard.desktop

/** One book in the cloud library, shaped for the dashboard shelves. */
data class CloudBook(
    val id: String,
    val title: String,
    val author: String,
    val coverUrl: String?,
    val status: String,
) {
    /**
     * Any status other than READING or FINISHED, unknown values included, becomes the detail "Want
     * to read".
     */
    fun remote(): RemoteBook = RemoteBook(
        source = RemoteSource.BOOKBOARD,
        id = id,
        title = title,
        author = author,
        detail = when (status) {
            "READING" -> "Reading"
            "FINISHED" -> "Finished"
            else -> "Want to read"
        },
        coverUrl = coverUrl,
        locked = false,
    )
}
