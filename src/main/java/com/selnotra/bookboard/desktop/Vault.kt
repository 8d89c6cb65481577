/*
 * Stores book files encrypted with AES-GCM in a vault folder under a root, using a random 32-byte
 * key kept in a file beside that folder. Each sealed file holds a 4-byte marker, a format code, a
 * length-prefixed title and author, a 12-byte IV and then the ciphertext. The header is also fed
 * to the cipher as associated data, so editing it makes decryption fail. seal writes through a
 * temporary file, and prepare deletes temporary files left by interrupted runs. adopt moves plain
 * files from a legacy downloads folder into the vault, and classifySealed later works out which
 * source each sealed file came from by recomputing the names it could have.
 */
package com.selnotra.bookboard.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Encrypted saved-book storage: AES-GCM files under a locally stored key. */
object Vault {
    private val magic = byteArrayOf('B'.code.toByte(), 'B'.code.toByte(), 'K'.code.toByte(), '1'.code.toByte())
    private val random = SecureRandom()

    fun directory(root: File): File = File(root, "vault")

    /**
     * Only vault.key is narrowed here, and only if it exists; leftover temporary files (".part",
     * ".seal", "read-", "cover-") are deleted so a stopped seal never looks like a finished item.
     */
    fun prepare(root: File) {
        directory(root).mkdirs()
        ownerOnly(directory(root), directory = true)
        ownerOnly(keyFile(root), directory = false)
        directory(root).listFiles()
            ?.filter {
                it.name.endsWith(".part") ||
                    it.name.endsWith(".seal") ||
                    it.name.startsWith("read-") ||
                    it.name.startsWith("cover-")
            }?.forEach(File::delete)
    }

    /**
     * The file name is the first 32 hex characters of the key's SHA-256, so the same key always
     * maps to the same file, and the key can only be recovered by hashing candidates.
     */
    fun path(root: File, key: String): File = File(directory(root), "${digestName(key)}.bbk")

    /**
     * Assigns a source to sealed files that `known` has no entry for: first a
     * legacy-name guess from the header title, then a bounded scan of catalog
     * ids. Files that stay unresolved are marked LOCAL.
     */
    fun classifySealed(
        root: File,
        known: Map<String, String>,
        scanIds: Int = 200_000,
    ): Map<String, String> {
        // Only ".bbk" files whose absolute path is missing or blank in known are classified; an
        // empty result means nothing was pending.
        val pending = directory(root).listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".bbk") && known[it.absolutePath].isNullOrBlank() }
        if (pending.isEmpty()) return emptyMap()
        val result = mutableMapOf<String, String>()
        val digestToFile = mutableMapOf<String, File>()
        pending.forEach { file ->
            val info = peek(file)
            // A header that fails to parse gives a null guess, and the file falls through to the
            // id scan.
            val extension = info?.let { extension(it.format) }
            val legacyGuess = info?.takeIf { extension != null }
                ?.let { "legacy:${it.title.trim()}.$extension" }
            // This recomputes the name adopt gives: a source "Dune.epub" is sealed with title
            // "Dune" and key "legacy:Dune.epub", and the guess rebuilds that key from title plus
            // extension.
            if (legacyGuess != null && digestName(legacyGuess) == file.name.removeSuffix(".bbk")) {
                result[file.absolutePath] = "BOOKBOARD"
            } else {
                digestToFile[file.name.removeSuffix(".bbk")] = file
            }
        }
        if (digestToFile.isNotEmpty()) {
            // One MessageDigest is reused for the whole scan, because digest() resets it after
            // each call.
            val digest = MessageDigest.getInstance("SHA-256")
            fun claim(key: String, source: String) {
                digestToFile.remove(digestName(key, digest))?.let { result[it.absolutePath] = source }
            }
            // Each id tries three candidate keys and stops early once every pending file is
            // claimed, so the cost is at most 3 × scanIds hashes.
            for (id in 1..scanIds) {
                claim("BOOKBOARD:$id", "BOOKBOARD")
                claim("BOOKBOARD:$id:sample", "BOOKBOARD")
                claim("GUTENBERG:$id", "GUTENBERG")
                if (digestToFile.isEmpty()) break
            }
            // Files that match no candidate key within the scanned range are marked LOCAL.
            digestToFile.values.forEach { result[it.absolutePath] = "LOCAL" }
        }
        return result
    }

    /**
     * The 32 hex characters are 16 of the 32 digest bytes; the default argument builds a fresh
     * digest on each call.
     */
    private fun digestName(key: String, digest: MessageDigest = MessageDigest.getInstance("SHA-256")): String =
        digest.digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    private fun extension(format: BookFormat): String = when (format) {
        BookFormat.EPUB -> "epub"
        BookFormat.PDF -> "pdf"
        BookFormat.TXT -> "txt"
        BookFormat.MP3 -> "mp3"
        BookFormat.HTML -> "html"
        BookFormat.RTF -> "rtf"
        BookFormat.MOBI -> "mobi"
        BookFormat.AZW -> "azw"
        BookFormat.AZW3 -> "azw3"
        BookFormat.FB2 -> "fb2"
        BookFormat.MD -> "md"
        BookFormat.XML -> "xml"
        BookFormat.DOCX -> "docx"
        BookFormat.ODT -> "odt"
        BookFormat.CHM -> "chm"
        BookFormat.CBZ -> "cbz"
        BookFormat.CBR -> "cbr"
    }

    /** Reads just the metadata header; null when the file is not a Book Board vault item. */
    fun peek(file: File): SealInfo? {
        // Files shorter than 24 bytes are rejected without being opened; any read error becomes
        // null.
        if (!file.isFile || file.length() < 24) return null
        return runCatching { file.inputStream().use { readHeader(it) } }.getOrNull()
    }

    /** Encrypts source into target; on failure the temp file is removed and the error rethrown. */
    fun seal(root: File, target: File, source: File, format: BookFormat, title: String, author: String) {
        target.parentFile?.mkdirs()
        // Trimming and truncating happen before both the header and the associated data, so read
        // rebuilds exactly the bytes authenticated here.
        val safeTitle = title.trim().take(160)
        val safeAuthor = author.trim().take(120)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret(root), GCMParameterSpec(128, iv))
        cipher.updateAAD(associated(format, safeTitle, safeAuthor))
        // The ciphertext goes to "<target>.seal" first, so a failed write never leaves a partial
        // target.
        val temp = File("${target.path}.seal")
        runCatching {
            temp.outputStream().use { output ->
                output.write(magic)
                output.write(code(format))
                writeText(output, safeTitle)
                writeText(output, safeAuthor)
                output.write(iv)
                // Closing the cipher stream finishes GCM and appends the 128-bit tag after the
                // ciphertext.
                CipherOutputStream(output, cipher).use { encrypted ->
                    source.inputStream().use { it.copyTo(encrypted) }
                }
            }
            if (target.exists()) target.delete()
            // renameTo can fail, for example across filesystems, so Files.move is the fallback.
            if (!temp.renameTo(target)) Files.move(temp.toPath(), target.toPath())
            ownerOnly(target, directory = false)
        }.onFailure {
            temp.delete()
            throw it
        }
    }

    fun read(file: File): ByteArray {
        // The key is looked up two levels up, at root/vault.key, so the file must sit directly
        // inside the vault directory.
        val root = file.parentFile?.parentFile ?: error("This saved book could not be opened.")
        return file.inputStream().use { input ->
            val info = readHeader(input) ?: error("This saved book could not be opened.")
            val iv = input.readNBytes(12)
            if (iv.size != 12) error("This saved book could not be opened.")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret(root), GCMParameterSpec(128, iv))
            cipher.updateAAD(associated(info.format, info.title, info.author))
            // doFinal checks the tag over the ciphertext and header, and throws if either was
            // changed or the key differs.
            input.readBytes().let(cipher::doFinal).also {
                if (!matches(it, info.format)) error("This saved book could not be opened.")
            }
        }
    }

    /** Seals supported files from the legacy downloads folder; returns old path to vault path for each one removed. */
    fun adopt(root: File): Map<String, String> {
        // Calling prepare first clears leftover ".seal" files from an earlier interrupted adopt.
        prepare(root)
        val old = File(root, "downloads")
        if (!old.isDirectory) return emptyMap()
        val moved = mutableMapOf<String, String>()
        old.listFiles().orEmpty().forEach { source ->
            if (source.isFile) {
                if (source.name.endsWith(".part")) {
                    shred(source)
                    return@forEach
                }
                // Files whose format formatOf cannot determine are left in place and skipped.
                val format = formatOf(source) ?: return@forEach
                val target = path(root, "legacy:${source.name}")
                // An existing readable target, such as one from a run stopped before shredding, is
                // kept, and the source is still shredded.
                // A source that cannot be sealed stays where it is, and the rest are still adopted.
                if (peek(target) == null && runCatching { seal(root, target, source, format, source.nameWithoutExtension, "") }.isFailure) return@forEach
                val oldPath = source.absolutePath
                shred(source)
                // Only sources that were actually deleted are reported, so the returned map never
                // points at a file that still exists.
                if (!source.exists()) moved[oldPath] = target.absolutePath
            }
        }
        return moved
    }

    fun shred(file: File) {
        if (!file.isFile) return
        runCatching {
            // Overwrites in 64 KiB chunks: a 100 KiB file takes one 64 KiB write and then one 36
            // KiB write.
            val zeros = ByteArray(64 * 1024)
            var remaining = file.length()
            // Opened without truncation so the existing bytes are overwritten in place.
            Files.newOutputStream(file.toPath(), StandardOpenOption.WRITE).use { output ->
                while (remaining > 0) {
                    val step = minOf(zeros.size.toLong(), remaining).toInt()
                    output.write(zeros, 0, step)
                    remaining -= step
                }
            }
        }
        // Deletion is tried even when overwriting failed, because errors inside runCatching are
        // discarded.
        file.delete()
    }

    private fun readHeader(input: InputStream): SealInfo? {
        if (!input.readNBytes(4).contentEquals(magic)) return null
        // An unknown format code, or -1 at end of stream, makes the whole header invalid.
        val format = format(input.read()) ?: return null
        val title = readText(input) ?: return null
        val author = readText(input) ?: return null
        return SealInfo(format, title, author)
    }

    private fun secret(root: File): SecretKeySpec {
        val file = keyFile(root)
        // A key file that is missing or not exactly 32 bytes long is replaced by a new random key,
        // written and then restricted to the owner.
        val value = if (file.isFile && file.length() == 32L) file.readBytes() else {
            ByteArray(32).also {
                random.nextBytes(it)
                root.mkdirs()
                file.writeBytes(it)
                ownerOnly(file, directory = false)
            }
        }
        return SecretKeySpec(value, "AES")
    }

    private fun keyFile(root: File): File = File(root, "vault.key")

    /**
     * These bytes match the header after the marker, apart from the IV, so any change to format,
     * title or author breaks authentication.
     */
    private fun associated(format: BookFormat, title: String, author: String): ByteArray =
        ByteArrayOutputStream().apply {
            write(code(format))
            writeText(this, title)
            writeText(this, author)
        }.toByteArray()

    /**
     * These numbers are stored in every sealed file, and format must stay their exact inverse, or
     * existing files will no longer open.
     */
    private fun code(format: BookFormat): Int = when (format) {
        BookFormat.EPUB -> 1
        BookFormat.PDF -> 2
        BookFormat.TXT -> 3
        BookFormat.MP3 -> 4
        BookFormat.HTML -> 5
        BookFormat.RTF -> 6
        BookFormat.MOBI -> 7
        BookFormat.AZW -> 8
        BookFormat.AZW3 -> 9
        BookFormat.FB2 -> 10
        BookFormat.MD -> 11
        BookFormat.XML -> 12
        BookFormat.DOCX -> 13
        BookFormat.ODT -> 14
        BookFormat.CHM -> 15
        BookFormat.CBZ -> 16
        BookFormat.CBR -> 17
    }

    private fun format(code: Int): BookFormat? = when (code) {
        1 -> BookFormat.EPUB
        2 -> BookFormat.PDF
        3 -> BookFormat.TXT
        4 -> BookFormat.MP3
        5 -> BookFormat.HTML
        6 -> BookFormat.RTF
        7 -> BookFormat.MOBI
        8 -> BookFormat.AZW
        9 -> BookFormat.AZW3
        10 -> BookFormat.FB2
        11 -> BookFormat.MD
        12 -> BookFormat.XML
        13 -> BookFormat.DOCX
        14 -> BookFormat.ODT
        15 -> BookFormat.CHM
        16 -> BookFormat.CBZ
        17 -> BookFormat.CBR
        else -> null
    }

    /**
     * The length is written as two big-endian bytes: 300 bytes is written as 1 and then 44.
     */
    private fun writeText(output: OutputStream, value: String) {
        val bytes = value.toByteArray()
        output.write(bytes.size ushr 8)
        output.write(bytes.size and 0xff)
        output.write(bytes)
    }

    private fun readText(input: InputStream): String? {
        val high = input.read()
        val low = input.read()
        if (high < 0 || low < 0) return null
        val size = (high shl 8) or low
        // Lengths over 2000 bytes are rejected as corrupt, well above the longest that seal's 160-
        // and 120-character limits can produce.
        if (size > 2_000) return null
        return input.readNBytes(size).takeIf { it.size == size }?.toString(Charsets.UTF_8)
    }

    /** Structural check after authenticated decryption that the bytes look like the declared format. */
    internal fun matches(plain: ByteArray, format: BookFormat): Boolean {
        // Empty content is always rejected, and content shorter than 4 bytes passes only for the
        // text-like formats, because the signature checks below need at least 4 bytes.
        if (plain.isEmpty()) return false
        if (plain.size < 4) return format == BookFormat.TXT || format == BookFormat.HTML ||
            format == BookFormat.MD || format == BookFormat.XML ||
            format == BookFormat.FB2 || format == BookFormat.RTF
        fun b(index: Int) = plain[index].toInt() and 0xff
        val zip = b(0) == 0x50 && b(1) == 0x4B
        val pdf = b(0) == 0x25 && b(1) == 0x50 && b(2) == 0x44 && b(3) == 0x46
        val rar = b(0) == 0x52 && b(1) == 0x61 && b(2) == 0x72
        val chm = String(plain.copyOf(4), Charsets.US_ASCII) == "ITSF"
        // The MOBI-family check reads bytes 60 to 63, so it needs more than 64 bytes of content.
        val mobi = plain.size > 64 && (
            String(plain.copyOfRange(60, 64), Charsets.US_ASCII) == "BOOK" ||
                String(plain.copyOfRange(60, 64), Charsets.US_ASCII) == "TEXt")
        return when (format) {
            BookFormat.EPUB, BookFormat.DOCX, BookFormat.ODT, BookFormat.CBZ -> zip
            BookFormat.PDF -> pdf
            BookFormat.TXT, BookFormat.HTML, BookFormat.RTF, BookFormat.FB2,
            BookFormat.MD, BookFormat.XML -> true
            BookFormat.MP3 -> isMp3(plain)
            // Files of the MOBI family pass with either the record signature or a zip signature.
            BookFormat.MOBI, BookFormat.AZW, BookFormat.AZW3 -> mobi || zip
            BookFormat.CHM -> chm
            BookFormat.CBR -> rar
        }
    }

    private fun ownerOnly(file: File, directory: Boolean) {
        // Missing files are skipped, and errors on filesystems without POSIX permissions are
        // swallowed, so permissions are narrowed wherever the platform allows it.
        if (!file.exists()) return
        runCatching {
            Files.setPosixFilePermissions(
                file.toPath(),
                if (directory) setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                ) else setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        }
    }
}
