package com.selnotra.bookboard.desktop

/**
 * blocks is built from paragraphs only when omitted, so a caller passing both can make them
 * differ.
 */
data class Chapter(
    val title: String,
    val paragraphs: List<String>,
    /** Ordered content for rendering; defaults to one text block per paragraph. */
    val blocks: List<Block> = paragraphs.map { Block.Text(it) },
)
