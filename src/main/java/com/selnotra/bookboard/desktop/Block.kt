/*
 * A chapter's content as a sealed choice of paragraph text or raw picture bytes.
 */
package com.selnotra.bookboard.desktop

/** One piece of a chapter's content: a paragraph of text or a picture. */
sealed class Block {
    data class Text(val text: String) : Block()
    class Picture(val bytes: ByteArray) : Block()
}
