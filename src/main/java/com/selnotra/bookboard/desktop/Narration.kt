/*
 * Reads text aloud by writing it to a temporary file and starting a speech command that suits the
 * operating system: PowerShell on Windows, say on macOS, or the first of espeak-ng, espeak or
 * spd-say found elsewhere. One process is tracked at a time, and speak stops the previous one
 * before starting. A daemon thread waits for the engine to finish and then deletes the file. The
 * file also looks up dictionary definitions behind an httpsAllowed check, and rotates images by
 * quarter turns.
 */
package com.selnotra.bookboard.desktop

import java.awt.image.BufferedImage
import java.io.File
import java.net.URLEncoder
import kotlin.math.PI

/**
 * Reads text aloud by handing it to the operating system's own speech
 * engine.
 */
internal class Narration {
    /**
     * Marked volatile so that stop() on one thread sees the process that speak() set on another.
     */
    @Volatile
    private var process: Process? = null

    /**
     * Starts reading [text] aloud. Null on success; otherwise a short
     * sentence for the reader.
     */
    fun speak(text: String): String? {
        // Stopping first means a new request cuts off the current reading instead of overlapping
        // it.
        stop()
        // Runs of whitespace, newlines included, collapse to one space: for example, "a\n\n  b "
        // becomes "a b".
        val cleaned = text.replace(Regex("\\s+"), " ").trim()
        if (cleaned.isEmpty()) return "There is nothing to read aloud."

        // Only the first 4,000 characters are spoken.
        val excerpt = cleaned.take(4_000)
        val file = File(System.getProperty("java.io.tmpdir"), "bookboard-speech")
            .apply { mkdirs() }
            .resolve("speech-${System.nanoTime()}.txt")
        file.writeText(excerpt, Charsets.UTF_8)

        val os = System.getProperty("os.name").lowercase()
        val command = when {
            os.contains("win") -> windowsSpeech(file)
            os.contains("mac") -> listOf("say", "-f", file.absolutePath)
            else -> linuxSpeech(file, excerpt)
                ?: return "Text to speech is not available on this system."
        }
        return try {
            val started = ProcessBuilder(command).redirectErrorStream(true).start()
            process = started
            // Removes the temporary file once the engine has finished.
            Thread {
                // runCatching lets the delete still run if the wait is interrupted.
                runCatching { started.waitFor() }
                file.delete()
            }.apply { isDaemon = true; start() }
            null
        } catch (error: Exception) {
            // No cleanup thread exists when the start fails, so the file is removed here.
            file.delete()
            "Text to speech could not start."
        }
    }

    fun stop() {
        process?.destroyForcibly()
        process = null
    }

    private fun windowsSpeech(file: File): List<String> {
        // Doubling each single quote keeps a path that contains ' inside the single-quoted
        // PowerShell literal.
        val quoted = file.absolutePath.replace("'", "''")
        val script = "Add-Type -AssemblyName System.Speech; " +
            "\$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
            "\$s.Speak((Get-Content -Raw -Encoding UTF8 -LiteralPath '$quoted'))"
        return listOf("powershell", "-NoProfile", "-STA", "-Command", script)
    }

    private fun linuxSpeech(file: File, excerpt: String): List<String>? = when {
        commandExists("espeak-ng") -> listOf("espeak-ng", "-f", file.absolutePath)
        commandExists("espeak") -> listOf("espeak", "-f", file.absolutePath)
        // spd-say receives the text itself, cut to 800 characters, rather than the file path.
        commandExists("spd-say") -> listOf("spd-say", "-w", excerpt.take(800))
        else -> null
    }

    private fun commandExists(name: String): Boolean =
        runCatching {
            // An exit status of 0 from which counts as found, and any failure to run which counts
            // as absent.
            ProcessBuilder("which", name).redirectErrorStream(true).start().waitFor() == 0
        }.getOrDefault(false)
}

/** Looks up a definition of [word] at dictionaryapi.dev. */
fun lookupDefinition(word: String): String {
    // A space is %20 in a path; form encoding's + would be looked up as part of the word.
    val encoded = URLEncoder.encode(word, Charsets.UTF_8).replace("+", "%20")
    val url = "https://api.dictionaryapi.dev/api/v2/entries/en/$encoded"
    if (!httpsAllowed(url, NetKind.DICTIONARY)) {
        return "Dictionary lookup is not available."
    }
    // An error thrown while fetching or parsing, or a null result, becomes the not-found message.
    return runCatching { parseDefinition(dictionaryGet(url)) }
        .getOrNull()
        ?: "No definition was found for “$word”."
}

/** Turns an image by a whole number of quarter turns. */
fun BufferedImage.rotateImage(degrees: Int): BufferedImage {
    // Normalises any angle into 0..359: for example, -90 gives 270 and 450 gives 90.
    val quarters = ((degrees % 360) + 360) % 360
    if (quarters == 0) return this
    // Quarter and three-quarter turns swap the output width and height.
    val swap = quarters == 90 || quarters == 270
    val out = BufferedImage(
        if (swap) height else width, if (swap) width else height,
        BufferedImage.TYPE_INT_ARGB,
    )
    val g = out.createGraphics()
    when (quarters) {
        // With a 200×100 source, the output is 100×200, and translating by the height, 100, puts
        // the source origin at the new top-right after the rotation.
        90 -> { g.translate(height.toDouble(), 0.0); g.rotate(PI / 2) }
        180 -> { g.translate(width.toDouble(), height.toDouble()); g.rotate(PI) }
        270 -> { g.translate(0.0, width.toDouble()); g.rotate(-PI / 2) }
    }
    g.drawImage(this, 0, 0, null)
    g.dispose()
    return out
}
