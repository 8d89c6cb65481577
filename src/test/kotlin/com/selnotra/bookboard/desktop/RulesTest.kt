/*
 * Checks the desktop app's rules against the fixtures under stubs/data and the shared stub HTTPS
 * server. It covers the settings store's JSON round trip and how it bounds values, the sealed book
 * vault, capped and vetted downloads, update manifests and zip unpacking, and the dashboard cache.
 * It also covers hidden-author filtering, account panel and cookie parsing, cover sniffing, and a
 * stream that follows a growing file. Each test makes its own files in the per-test TempDir. Tests
 * share only the fixture files and the one stub server that touching Stub.server starts.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.net.HttpCookie
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class RulesTest {
    /**
     * JUnit injects a fresh directory for each test, so vault, cache and download files from one
     * test never meet another's.
     */
    @TempDir
    lateinit var dir: File

    /**
     * A relative path, so the tests must run with the project root as working directory, where
     * stubs/data sits.
     */
    private val books = File("stubs/data/books")

    @Test
    fun storeFormatRoundTripsAndFallsBackToDefaults() {
        // Every field is set away from its default, so the round trip below fails if the writer or
        // the reader drops any field.
        val saved = Saved(
            folder = "library", imports = listOf("a.epub"), night = true, fontSize = 22, hidden = setOf("h.pdf"),
            progress = mapOf("a.epub" to Progress(Place(2, 3, 4), listOf(Bookmark(Place(1, 1), "One")), 5, 0.5f)),
            meta = mapOf("a.epub" to CachedMeta("T", "A", 6, true)), pageTheme = "NIGHT", origins = mapOf("v.bbk" to "GUTENBERG"),
            favorites = setOf("a.epub"), finished = setOf("f.txt"), collections = mapOf("C" to listOf("a.epub")),
            tags = mapOf("t" to listOf("a.epub")), annotations = mapOf("a.epub" to listOf(Annotation(1, 2, 0, "BLUE", "x", "n"))),
            addedAt = mapOf("a.epub" to 7L), minutesByDay = mapOf("2024-01-01" to 3), shelfView = "LIST", readLayout = "PAGE",
            customBg = "000000", pdfFit = "WIDTH", pdfSpread = true,
        )
        assertEquals(saved, StoreFormat.read(StoreFormat.write(saved)))
        // Blank text and an empty object both read as all defaults rather than throwing.
        assertEquals(Saved(), StoreFormat.read(" "))
        assertEquals(Saved(), StoreFormat.read("{}"))
        // A size too small (3) reads back as 14, and one too large (40, below) reads back as 36,
        // so the reader bounds the font size on read.
        assertEquals(14, StoreFormat.read(StoreFormat.write(Saved(fontSize = 3))).fontSize)
        // Each value here is malformed: a blank folder and background, blank and repeated hidden
        // names, a blank origin and collection member, a fraction of 1.4, an annotation with a
        // blank colour and one that is not an object.
        val odd = StoreFormat.read(
            """{"fontSize":40,"folder":" ","customBg":"","hidden":["a","","a"],"origins":{"x":""},"collections":{"c":[""]},
            "progress":{"p":{"fraction":1.4}},"annotations":{"p":[{"color":""}],"q":[1]}}""",
        )
        // The expected value shows the rules. Blank strings drop out, taking the whole origins and
        // collections maps with them, and hidden keeps one "a". The fraction clamps to 1, the
        // blank-colour annotation reads as Annotation(), and q, whose entry is not an object,
        // vanishes.
        assertEquals(Saved(fontSize = 36, hidden = setOf("a"), progress = mapOf("p" to Progress(fraction = 1f)),
            annotations = mapOf("p" to listOf(Annotation()))), odd)
    }

    @Test
    fun vaultSealsReadsRefusesTamperingAndAdopts() {
        val pdf = File(books, "optics.pdf")
        val target = Vault.path(dir, "BOOKBOARD:2")
        // The title is sealed with surrounding spaces, and peek returns "Light", so the title is
        // trimmed.
        Vault.seal(dir, target, pdf, BookFormat.PDF, " Light ", "Tomas")
        assertEquals(SealInfo(BookFormat.PDF, "Light", "Tomas"), Vault.peek(target))
        assertArrayEquals(pdf.readBytes(), Vault.read(target))
        val sealed = target.readBytes()
        // One byte is bumped near the end (size - 40) and one near the start (offset 7); both
        // altered copies must make read throw.
        for (at in listOf(sealed.size - 40, 7)) {
            target.writeBytes(sealed.copyOf().also { it[at] = (it[at] + 1).toByte() })
            assertThrows<Exception> { Vault.read(target) }
        }
        // Sealing an EPUB while declaring PDF makes read throw IllegalStateException, so read
        // checks the content against the sealed format; target is reused below in this state.
        Vault.seal(dir, target, File(books, "garden.epub"), BookFormat.PDF, "Wrong", "")
        assertThrows<IllegalStateException> { Vault.read(target) }

        // An older downloads folder with one finished book and one partial .part file.
        val old = File(dir, "downloads").apply { mkdirs() }
        val epub = File(books, "garden.epub").copyTo(File(old, "garden.epub"))
        File(old, "cut.part").writeText("partial")
        // adopt maps each moved book's old path to its vault path; the .part file is not in the
        // map, yet the folder ends empty.
        val moved = Vault.adopt(dir)
        val adopted = Vault.path(dir, "legacy:garden.epub")
        assertEquals(mapOf(epub.absolutePath to adopted.absolutePath), moved)
        assertEquals(emptyList<String>(), old.list()!!.toList())
        assertArrayEquals(File(books, "garden.epub").readBytes(), Vault.read(adopted))
        // A file sealed under the key "elsewhere" classifies as LOCAL, while both prefixed keys,
        // legacy included, come out BOOKBOARD.
        val stray = Vault.path(dir, "elsewhere").also { Vault.seal(dir, it, pdf, BookFormat.PDF, "S", "") }
        assertEquals(
            mapOf(adopted.absolutePath to "BOOKBOARD", target.absolutePath to "BOOKBOARD", stray.absolutePath to "LOCAL"),
            Vault.classifySealed(dir, emptyMap(), scanIds = 10),
        )
    }

    @Test
    fun downloaderCapsAndRefusesWhatIsNotABook() {
        val out = File(dir, "capped")
        // A 100-byte stream with 99 as the fourth argument throws TooLargeException; with 100 all
        // 100 bytes are written, so a cap equal to the size passes.
        assertThrows<TooLargeException> { writeCapped(ByteArray(100).inputStream(), out, 100, 99, { _, _ -> }) }
        writeCapped(ByteArray(100).inputStream(), out, 100, 100, { _, _ -> })
        assertEquals(100, out.length())
        // Two bytes are enough for isMp3 to accept, while a PNG cover is refused.
        assertTrue(isMp3(File(books, "river.mp3").readBytes()) && isMp3(byteArrayOf(-1, -5)))
        assertFalse(isMp3(File("stubs/data/covers/garden.png").readBytes()))

        // Touching the field starts the shared stub server if nothing in this JVM has yet.
        Stub.server
        val book = RemoteBook(RemoteSource.BOOKBOARD, "99", "T", "A", "", null, false)
        fun fetch(url: String) = Downloader.download(dir, book, RemoteFile(url, BookFormat.EPUB, -1)) { _, _ -> }
        // A PNG served for an EPUB is refused, and neither the vault file nor its .part temporary
        // is left behind.
        assertThrows<InvalidDownloadException> { fetch("https://store-api.example/covers/garden.png") }
        val target = Vault.path(dir, book.key)
        assertFalse(target.exists() || File("$target.part").exists())
        // A 404 surfaces as IllegalStateException with the status in the message.
        assertEquals("Download failed (HTTP 404).", assertThrows<IllegalStateException> { fetch("https://store-api.example/files/none.epub") }.message)
        // A host other than the store, and the store over plain http, both fail with "Blocked
        // address."
        assertEquals("Blocked address.", assertThrows<IllegalStateException> { fetch("https://portal.example/files/a.epub") }.message)
        assertEquals("Blocked address.", assertThrows<IllegalStateException> { fetch("http://store-api.example/files/garden.epub") }.message)
    }

    @Test
    fun updatesCompareVersionsAndCheckReleases() {
        // Parts compare as numbers, so 1.10 is newer than 1.9.
        assertTrue(Updates.newer("1.0.1", "1.0.2") && Updates.newer("1.9", "1.10"))
        // None of these counts as newer: 1.2.0 against 1.2, an older patch, a pre-release
        // "2.0-beta", or a bare "2".
        listOf("1.2" to "1.2.0", "1.0.1" to "1.0.0", "1.0.1" to "2.0-beta", "1.0.1" to "2").forEach { (a, b) ->
            assertFalse(Updates.newer(a, b), "$a $b")
        }
        val url = "https://downloads.example/desktop/1.0.2/app.zip"
        // Builds a manifest with a version and one platform entry; the defaults give an allowed
        // URL and 64 upper-case hex digits.
        fun manifest(version: String, link: String = url, sha: String = "AB".repeat(32)) =
            JSONObject().put("version", version).put("linux", JSONObject().put("url", link).put("sha256", sha)).toString()
        // Version 1.0.1 gives null and 1.0.2 gives a release, with an empty second field and the
        // checksum lower-cased.
        assertNull(Updates.parseManifest(manifest("1.0.1"), "linux"))
        assertEquals(RemoteRelease("1.0.2", "", url, "ab".repeat(32)), Updates.parseManifest(manifest("1.0.2"), "linux"))
        // A missing platform, a two-digit checksum and a URL on another host all throw rather than
        // return null.
        assertThrows<IllegalStateException> { Updates.parseManifest(manifest("1.0.2"), "mac") }
        assertThrows<IllegalStateException> { Updates.parseManifest(manifest("1.0.2", sha = "12"), "linux") }
        assertThrows<IllegalStateException> { Updates.parseManifest(manifest("1.0.2", "https://other.example/desktop/a.zip"), "linux") }
        // Each URL breaks one rule: plain http, user info, a query, a fragment, a path outside
        // /desktop/, a non-zip file, or a dot-dot segment.
        listOf(
            "http://downloads.example/desktop/a.zip", "https://u@downloads.example/desktop/a.zip",
            "https://downloads.example/desktop/a.zip?x=1", "https://downloads.example/desktop/a.zip#x",
            "https://downloads.example/other/a.zip", "https://downloads.example/desktop/a.exe",
            "https://downloads.example/desktop/../a.zip",
        ).forEach { assertFalse(Updates.releaseUrlAllowed(it), it) }
    }

    @Test
    fun unpackKeepsEveryEntryInsideAndFindsTheLauncher() {
        // Builds a zip in dir with one byte under each given entry name.
        fun zip(vararg names: String) = File.createTempFile("update", ".zip", dir).also { file ->
            ZipOutputStream(file.outputStream()).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(1) } }
        }
        val app = File(dir, "app")
        Updates.unpack(zip("lib/a.jar", "bin/bookboard"), app)
        // Canonical files are compared, so differences in path spelling do not fail the check.
        assertEquals(File(app, "bin/bookboard").canonicalFile, Updates.findLauncher(app)?.canonicalFile)
        // A parent escape, an absolute name and an empty segment each make unpack throw, and
        // nothing lands in dir/evil.
        listOf("../evil", "/evil", "a//evil").forEach { name ->
            assertThrows<IllegalStateException>(name) { Updates.unpack(zip(name), File(dir, "out")) }
        }
        assertFalse(File(dir, "evil").exists())
    }

    @Test
    fun dashboardCacheKeepsFreshBoundedSnapshots() {
        val book = RemoteBook(RemoteSource.BOOKBOARD, "1", "T", "A", "EPUB", null, false, RemoteFile("https://store-api.example/files/a.epub", BookFormat.EPUB, 9))
        val file = dashboardCacheFile(dir, DashTab.NOVELS)
        // 14 rows of 45 books each, more than the cache keeps.
        val rows = List(14) { DashRow("Row $it", List(45) { n -> book.copy(id = "$n") }) }
        // The category with id "x" and no type is dropped, and the rows and books are cut to the
        // first 12 and 40.
        writeDashboardCache(file, 1_000, rows, listOf(StoreCategory("4", "Mystery", type = "fun"), StoreCategory("x", "Bad")))
        val snapshot = readDashboardCache(file)!!
        assertEquals(listOf(12, 40), listOf(snapshot.rows.size, snapshot.rows[0].books.size))
        assertEquals(book.copy(id = "0"), snapshot.rows[0].books[0])
        assertEquals(listOf(StoreCategory("4", "Mystery", type = "fun")), snapshot.categories)
        // The window is six hours: fresh one millisecond before fetchedAt + 6 h, stale at exactly
        // that time and before fetchedAt (999).
        val ttl = 6 * 3_600_000L
        assertTrue(dashboardCacheFresh(snapshot, 1_000 + ttl - 1))
        assertFalse(dashboardCacheFresh(snapshot, 1_000 + ttl) || dashboardCacheFresh(snapshot, 999))
        // A snapshot with no rows is not fresh, however recent.
        assertFalse(dashboardCacheFresh(snapshot.copy(rows = emptyList()), 1_000))
        val text = file.readText()
        // Padding past two million characters makes the file unreadable, so the reader bounds the
        // file size.
        file.writeText(text + " ".repeat(2_000_000))
        assertNull(readDashboardCache(file))
        // A fetchedAt of 0 is refused as well.
        file.writeText(text.replace("\"fetchedAt\":1000", "\"fetchedAt\":0"))
        assertNull(readDashboardCache(file))
        val blank = File(dir, "blank.json")
        // A blank-named row and an empty row leave nothing to cache, so no file is written at all.
        writeDashboardCache(blank, 1_000, listOf(DashRow(" ", listOf(book)), DashRow("Empty", emptyList())), emptyList())
        assertFalse(blank.exists())
    }

    @Test
    fun hiddenAuthorsHideTheirRows() {
        val list = """{"data":[{"name":"Pen  Marlow","author_id":14,"isAuthorVerified":true},{"name":"Felix","isAuthorVerified":false},
            {"name":"Nadia"},{"name":"Dario","isAuthorVerified":1},{"name":"Owen","isAuthorVerified":"TRUE"},{"name":"Mara","isAuthorVerified":true}]}"""
        // Keys are lower-cased with the double space collapsed. Felix (false), Nadia (no flag) and
        // Dario (1) are hidden, and so is Pen Marlow despite true. Owen ("TRUE") and Mara (true)
        // are kept.
        assertEquals(setOf("pen marlow", "felix", "nadia", "dario"), hiddenAuthorKeys(list))
        Stub.server
        // The row checks below run after ensure, with the stub server up.
        HiddenAuthors.ensure()
        // A row is hidden for the id " 14" once trimmed, for an explicit false flag, or for the
        // name " nadia  SHORE ". "Mara Ellison" is shown.
        assertTrue(catalogRowHidden(JSONObject("""{"author_id":" 14"}"""), "Anyone"))
        assertTrue(catalogRowHidden(JSONObject("""{"author_id":1,"isAuthorVerified":false}"""), "Anyone"))
        assertTrue(catalogRowHidden(JSONObject("""{"author_id":9}"""), " nadia  SHORE "))
        assertFalse(catalogRowHidden(JSONObject("""{"author_id":1}"""), "Mara Ellison"))
    }

    @Test
    fun accountPanelTokenAndShelvesParse() {
        // Builds a Cloudflare-style protected email: the key 0x42 in hex, then each character XOR
        // the key, in hex.
        val cloudflare = "42" + "ada@mail.example".map { "%02x".format(it.code xor 0x42) }.joinToString("")
        val panel = "<strong>Name:</strong> Ada Marsh <strong>Email:</strong> <a href=\"#\" data-cfemail=\"$cloudflare\">[hidden]</a>" +
            "<strong>Mobile:</strong> 555 <strong>Status:</strong> Active"
        assertEquals(Account("Ada Marsh", "ada@mail.example", "555", "Active"), accountFromPanel(panel))
        // With no Name label, the name comes from the text-white span, and "none" after Email
        // gives an empty email.
        assertEquals(Account("Bo Lin", ""), accountFromPanel("<span class=\"text-white x\">Bo Lin</span><strong>Email:</strong> none"))
        // A page saying Invalid Login gives an empty name even though a Name label follows.
        assertEquals("", accountFromPanel("<h1>Invalid Login</h1><strong>Name:</strong> Ada").name)
        // The token is BBQR_ followed by 32 characters; a short one gives null.
        val token = "BBQR_" + "a1".repeat(16)
        assertEquals(token, qrToken("<div data-token=\"$token\"></div>"))
        assertNull(qrToken("BBQR_abc"))

        // A false status or a non-JSON body gives null, while success with null data gives an
        // empty list, so null and "no books" stay apart.
        assertNull(parseCloudShelves("""{"status":false}"""))
        assertNull(parseCloudShelves("<html>"))
        assertEquals(emptyList<CloudBook>(), parseCloudShelves("""{"status":true,"data":null}"""))
        val shelves = """{"status":true,"data":{"shelves":[{"book":"7","title":" ","status":"reading","cover":"/covers/7.png"},
            {"book":"8","status":"WANT","removed":true},{"book":"local:9","status":"WANT"},{"book":"9a","status":"WANT"},{"book":"10","status":"LOST"}]}}"""
        // Only book 7 survives: 8 is removed, and local:9, 9a and the LOST status are dropped. The
        // blank title becomes "Book 7", the status is upper-cased and the relative cover gets
        // STORE_API in front.
        assertEquals(listOf(CloudBook("7", "Book 7", "", "$STORE_API/covers/7.png", "READING")), parseCloudShelves(shelves))

        val cookies = listOf(
            HttpCookie("s", "1"), HttpCookie("t", "2").apply { domain = ".app.portal.example"; maxAge = 60 },
            HttpCookie("u", "3").apply { domain = "evilportal.example" }, HttpCookie("v", "").apply { domain = "portal.example" },
        )
        val restored = restoreCookies(persistableCookies(cookies).toString())
        // s, with no domain, gets .portal.example and 604 800 s (seven days); t keeps its
        // subdomain and 60 s. u on evilportal.example and the empty v are dropped.
        assertEquals(listOf("s", ".portal.example", 604_800L, "t", ".app.portal.example", 60L), restored.flatMap { listOf(it.name, it.domain, it.maxAge) })
        // A foreign domain and unparseable text both give an empty list rather than an exception.
        assertEquals(emptyList<HttpCookie>(), restoreCookies("""[{"name":"x","value":"1","domain":"other.example"}]"""))
        assertEquals(emptyList<HttpCookie>(), restoreCookies("nonsense"))
    }

    @Test
    fun coversAreKnownByTheirLeadingBytes() {
        val png = File("stubs/data/covers/garden.png").readBytes()
        // Each passes by its leading bytes, the short signatures padded to 12 bytes, and WEBP sits
        // after eight bytes of RIFF header.
        listOf(png, byteArrayOf(-1, -40, -1).copyOf(12), "GIF89a".toByteArray().copyOf(12), "RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray())
            .forEach { assertTrue(Covers.isImage(it)) }
        // HTML, a PNG cut to 11 bytes, one over 2 000 000 bytes and a RIFF WAVE are refused, so
        // size is bounded at both ends.
        listOf("<html><body>".toByteArray(), png.copyOf(11), png.copyOf(2_000_001), "RIFF\u0000\u0000\u0000\u0000WAVE".toByteArray())
            .forEach { assertFalse(Covers.isImage(it)) }
    }

    @Test
    fun tailStreamReadsWhatIsAppendedUntilDone() {
        val file = File(dir, "grow.mp3").apply { writeBytes(ByteArray(20_000) { 1 }) }
        val done = AtomicBoolean(false)
        val waits = mutableListOf<Boolean>()
        val stream = TailStream(file, done::get, { false }) { waits += it }
        // The writer appends 30 000 bytes after 300 ms and sets done 300 ms later, so the reader
        // has to wait at the end of the file.
        val writer = thread { Thread.sleep(300); file.appendBytes(ByteArray(30_000) { 2 }); Thread.sleep(300); done.set(true) }
        val bytes = stream.use { it.readBytes() }
        writer.join()
        // readBytes returns once done is set, having read all 50 000 bytes, with the join between
        // the old and new bytes at offset 20 000.
        assertEquals(50_000, bytes.size)
        assertEquals(listOf<Byte>(1, 2), listOf(bytes[19_999], bytes[20_000]))
        // The callback saw both true and false during the waits.
        assertTrue(waits.containsAll(listOf(true, false)))
        // With done false but the third function returning true, the first read gives -1.
        assertEquals(-1, TailStream(file, { false }, { true }, {}).use { it.read() })
    }
}
