package com.selnotra.bookboard.desktop

import java.awt.image.BufferedImage
import java.net.URLEncoder
import kotlin.math.PI

/** Looks up a definition of [word] at dictionaryapi.dev. */
fun lookupDefinition(word: String): String {
    // A space is %20 in a path; form encoding's + would be looked up as part of the word.
    val encoded = URLEncoder.encode(word, Charsets.UTF_8).replace("+", "%20")
    val url = "https://api.dictionaryapi.dev/api/v2/entries/en/$encoded"
    // The request is made only after httpsAllowed permits this URL for dictionary use.
    if (!httpsAllowed(url, NetKind.DICTIONARY)) {
        return "Dictionary lookup is not available."
    }
    // Any network or parsing failure ends in the same not-found message.
    return runCatching { parseDefinition(dictionaryGet(url)) }
        .getOrNull()
        ?: "No definition was found for “$word”."
}

/** Turns an image by a whole number of quarter turns. */
fun BufferedImage.rotateImage(degrees: Int): BufferedImage {
    val image = this
    // Negative angles wrap round, so -90 becomes 270.
    val quarters = ((degrees % 360) + 360) % 360
    if (quarters == 0) return image
    val swap = quarters == 90 || quarters == 270
    val out = BufferedImage(
        if (swap) image.height else image.width, if (swap) image.width else image.height,
        BufferedImage.TYPE_INT_ARGB,
    )
    val g = out.createGraphics()
    when (quarters) {
        // The shift keeps the turned image on the canvas. A 100×50 image at 90 is moved right by
        // 50.
        90 -> { g.translate(image.height.toDouble(), 0.0); g.rotate(PI / 2) }
        180 -> { g.translate(image.width.toDouble(), image.height.toDouble()); g.rotate(PI) }
        270 -> { g.translate(0.0, image.width.toDouble()); g.rotate(-PI / 2) }
    }
    g.drawImage(image, 0, 0, null)
    g.dispose()
    return out
}
