package com.selnotra.bookboard.desktop

import androidx.compose.ui.graphics.toAwtImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selnotra.bookboard.stubs.SoundStub
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.net.URI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JobsTest {
    private fun saved() = Store(home).apply { load() }.saved

    @Test
    fun importScansTheBookWithItsOwnTitleAndCover() = model { m ->
        val book = m.add("garden.epub")
        assertEquals("The Quiet Garden" to "Mara Ellison", book.title to book.author)
        until { m.covers[book.path] != null }
    }

    @Test
    fun readingPlaceIsSavedAndRestored() = model { m ->
        val book = m.add("garden.epub")
        m.openBook(book)
        onMain { m.goTo(Place(1, 2)); m.closeReader() }
        assertEquals(Place(1, 2), saved().progress.getValue(book.path).place)
        assertEquals(Place(1, 2), m.openBook(book).place())
    }

    @Test
    fun bookmarksAndNotesPersist() = model { m ->
        val book = m.add("garden.epub")
        val session = m.openBook(book)
        val mark = Bookmark(Place(1, 1), session.chapters[1].title)
        fun marks() = saved().progress.getValue(book.path).bookmarks
        onMain { m.goTo(Place(1, 1)); m.toggleBookmark() }
        assertEquals(listOf(mark), marks())
        onMain { m.toggleBookmark() }
        assertEquals(emptyList<Bookmark>(), marks())
        onMain { m.toggleBookmark(); m.annotate(1, "GREEN", "Noted"); m.closeReader() }
        val text = session.chapters[1].paragraphs[1]
        assertEquals(listOf(Annotation(1, 1, 0, "GREEN", text, "Noted")), saved().annotations[book.path])
        assertEquals(listOf(mark), m.openBook(book).marks.toList())
    }

    @Test
    fun searchInABookFindsHitsAndJumps() = model { m ->
        val session = m.openBook(m.add("garden.epub"))
        onMain { m.setQuery("MORNING") }
        val hits = onMain { session.hits }
        assertEquals(listOf(0, 1), hits.map { it.chapter })
        assertEquals(Place(hits[0].chapter, hits[0].paragraph), onMain { session.place() })
        onMain { session.hitIndex = 1; m.jumpToHit() }
        assertEquals(Place(hits[1].chapter, hits[1].paragraph), onMain { session.place() })
    }

    @Test
    fun defineLooksWordsUp() {
        Stub.server
        assertTrue(lookupDefinition("garden").startsWith("(noun) A piece of ground"))
        assertEquals("No definition was found for “zzyzx”.", lookupDefinition("zzyzx"))
    }

    @Test
    fun pdfOpensRendersAndShowsItsOutline() = model { m ->
        val session = m.openBook(m.add("optics.pdf"))
        until { session.pageImage != null && session.outline.isNotEmpty() }
        onMain { m.goTo(Place(page = 1)) }
        until { session.page == 1 && session.pagePlain.isNotBlank() }
    }

    @Test
    fun audioPlaysThroughTheSoundDeviceAtItsRate() {
        // MPEG-1 frames hold 1152 samples, MPEG-2 frames (22.05 kHz here) 576: both keep real time.
        for ((path, rate, length) in listOf(Triple("stubs/data/books/river.mp3", 44_100f, "0:05"), Triple("src/test/resources/speech-22khz.mp3", 22_050f, "0:03"))) {
            val before = SoundStub.totalBytes.get()
            var playing = false
            var total = ""
            val engine = AudioEngine { now, _, _, all, _ -> if (now) playing = true; total = all }
            engine.open(File(path))
            Thread.sleep(1_500)
            engine.stop()
            val played = SoundStub.totalBytes.get() - before
            val format = SoundStub.lastFormat!!
            val second = format.frameRate * format.frameSize
            assertEquals(rate, format.sampleRate)
            assertTrue(playing)
            assertTrue(played > second / 2 && played < second * 2.5, "$played bytes")
            assertEquals(length, total)
        }
        val river = File("stubs/data/books/river.mp3")
        var elapsed = ""
        var total = ""
        val engine = AudioEngine { _, _, now, all, _ -> elapsed = now; total = all }
        // Sought while paused, it plays on from there once resumed.
        engine.open(river)
        Thread.sleep(700)
        engine.toggle()
        Thread.sleep(300)
        engine.seek(0.6f)
        Thread.sleep(300)
        engine.toggle()
        Thread.sleep(700)
        assertTrue(elapsed >= "0:03", elapsed)
        // A stream first sized by its opening bytes is timed by the full size it reports later.
        val part = File.createTempFile("part", ".mp3").apply { deleteOnExit(); writeBytes(river.readBytes().copyOf(8_192)) }
        engine.open(part, part.length(), streaming = true) { false }
        Thread.sleep(500)
        engine.noteSize(river.length())
        Thread.sleep(800)
        engine.stop()
        assertEquals("0:05", total)
    }

    @Test
    fun dashboardLoadsAndIsCached() {
        val cache = dashboardCacheFile(home, DashTab.HOME)
        model { m ->
            until { m.dashRows.isNotEmpty() && !m.dashLoading }
            cache.delete()
            onMain { m.loadDashboard(true) }
            until { cache.isFile && m.dashRows.isNotEmpty() && !m.dashLoading }
            assertTrue(onMain { m.dashRows.map { it.title } }.containsAll(listOf("Popular", FAMOUS_ROW)))
        }
        cache.writeText(cache.readText().replace("\"Popular\"", "\"Cached\""))
        model(clean = false) { m -> until { m.dashRows.any { it.title == "Cached" } } }
    }

    @Test
    fun browsePagesUntilTheListEnds() = model { m ->
        onMain { m.openBrowse(m.browseTargetFor(DashRow("Popular", emptyList()))) }
        until { !m.browseLoading }
        while (onMain { m.browseHasMore }) {
            onMain { m.moreBrowse() }
            until { !m.browseLoading }
        }
        assertEquals(2, onMain { m.browsePage })
        assertEquals(10, onMain { m.browseBooks.map { it.id }.distinct().size })
    }

    @Test
    fun pickingATabLeavesTheBrowseViewAndEndsLoading() = model { m ->
        val homeCache = dashboardCacheFile(home, DashTab.HOME)
        for (tab in listOf(DashTab.EBOOKS, DashTab.HOME)) {
            onMain { m.selectTab(tab) }
            until { m.dashRows.isNotEmpty() && !m.dashLoading }
        }
        homeCache.delete()
        // A shelf's See all, Refresh, then Ebooks (its cache fresh) while Home's load runs.
        onMain { m.openBrowse(m.browseTargetFor(m.dashRows.first())); m.loadDashboard(true); m.selectTab(DashTab.EBOOKS) }
        assertNull(onMain { m.browse })
        until { homeCache.isFile }
        until { !m.dashLoading }
    }

    @Test
    fun comicPlaceFollowsItsPages() = model { m ->
        shelf.mkdirs()
        val file = File(shelf, "comic.cbz")
        val png = File("stubs/data/covers/garden.png").readBytes()
        ZipOutputStream(file.outputStream()).use { zip -> (1..3).forEach { zip.putNextEntry(ZipEntry("page$it.png")); zip.write(png) } }
        onMain { m.importFiles(listOf(file)) }
        until { m.books.any { it.path == file.absolutePath } }
        val book = onMain { m.books.first { it.path == file.absolutePath } }
        val chapter = m.openBook(book).chapters.single()
        // The list shows page 3 first, then the reader closes.
        runBlocking(Dispatchers.Main) { ParagraphIndexCollector(m, chapter).emit(2); m.toggleBookmark(); m.closeReader() }
        assertEquals(Place(0, 2), saved().progress.getValue(book.path).place)
        assertEquals(2f / 3, saved().progress.getValue(book.path).fraction, 0.001f)
        val again = m.openBook(book)
        assertEquals(2, chapter.itemFor(again.paragraph))
        assertEquals(listOf(Place(0, 2)), again.marks.map { it.place })
        // A picture amid text still has no place of its own.
        val mixed = Chapter("Text", listOf("a"), listOf(Block.Picture(png), Block.Text("a")))
        assertEquals(listOf(null, 0), listOf(mixed.paragraphFor(0), mixed.paragraphFor(1)))
        assertEquals(1, mixed.itemFor(0))
    }

    @Test
    fun freeBookDownloadsIntoTheVaultAndPaidBookStaysLocked() = model { m ->
        // A hidden author's book is refused even when its detail is the first store call.
        until { m.dashRows.isNotEmpty() && !m.dashLoading }
        HiddenAuthors::class.java.getDeclaredField("freshUntil").apply { isAccessible = true }.set(null, 0L)
        HiddenAuthors::class.java.getDeclaredField("names").apply { isAccessible = true }.set(null, emptySet<String>())
        onMain { m.openDetail(RemoteBook(RemoteSource.BOOKBOARD, "8", "Tides and the Moon", "Felix Arno", "", null, false)) }
        until { m.detailError != null }
        assertEquals("This book is not available.", onMain { m.detailError })
        onMain { m.openDetail(Catalog.bookBoard("Quiet Garden", 1).hits.single()) }
        until { m.detail != null }
        onMain { m.read(m.detail!!.book, false) }
        val sealed = Vault.path(home, "BOOKBOARD:1")
        until { m.reader?.book?.path == sealed.absolutePath }
        assertEquals("The Quiet Garden", Vault.peek(sealed)?.title)
        assertEquals("BOOKBOARD", onMain { m.saved.origins[sealed.absolutePath] })

        onMain { m.openDetail(Catalog.bookBoard("Cell Atlas", 1).hits.single()) }
        until { m.detail != null }
        val paid = onMain { m.detail!! }
        assertTrue(paid.book.locked)
        assertNull(paid.book.download)
        onMain { m.read(paid.book, false) }
        until { !m.downloading }
        assertFalse(Vault.path(home, "BOOKBOARD:3").exists())
        onMain { m.read(paid.book, true) }
        until { m.reader?.book?.path == Vault.path(home, "BOOKBOARD:3:sample").absolutePath }
    }

    @Test
    fun remoteSearchFillsThreeSectionsWithoutHiddenAuthors() = model { m ->
        onMain { m.runSearch("the") }
        until { m.sections.size == 3 && m.sections.values.none { it.loading } }
        val sections = onMain { m.sections }
        sections.values.forEach { assertNull(it.error); assertTrue(it.hits.isNotEmpty()) }
        val authors = sections.getValue(RemoteSource.BOOKBOARD).hits.map { it.author }
        assertTrue(authors.none { it in setOf("Felix Arno", "Nadia Shore", "Pen Marlow") }, "$authors")
        // More pages the query that was searched, not what the field holds now.
        onMain { m.searchText = "xyz"; m.moreSearch(RemoteSource.GUTENBERG) }
        until { m.sections.getValue(RemoteSource.GUTENBERG).page == 2 }
        assertEquals(26, onMain { m.sections.getValue(RemoteSource.GUTENBERG).hits.size })
    }

    @Test
    fun qrSignInShowsTheAccountAndSignOutClearsIt() = model { m ->
        onMain { m.startLogin() }
        until { m.loginQr != null }
        val image = onMain { m.loginQr!!.toAwtImage() }
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val token = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
        URI("https://portal.example/stub/approve?token=$token").toURL().readText()
        until { m.account != null && m.cloudBooks.size == 5 }
        assertEquals("Ada Marsh", onMain { m.account!!.name })
        assertTrue(File(home, "account.json").isFile)
        onMain { m.signOut() }
        assertNull(onMain { m.account })
        assertFalse(File(home, "account.json").exists())
    }

    @Test
    fun updateIsRequiredInstalledOrCurrent() {
        Stub.restart("1.0.2")
        try {
            model { m ->
                assertEquals(UpdateGate.REQUIRED, onMain { m.gate })
                val release = onMain { m.release!! }
                assertThrows<IllegalStateException> { Updates.install(home, release.copy(sha256 = "0".repeat(64))) { _, _ -> } }
                val launcher = Updates.install(home, release) { _, _ -> }
                assertEquals("bookboard", launcher.name)
                assertTrue("1.0.2" in launcher.readText())
            }
        } finally {
            Stub.restart(null)
        }
        assertEquals(UpdateCheck.Current, runUpdateCheck())
    }
}
