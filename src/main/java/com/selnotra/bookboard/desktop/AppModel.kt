package com.selnotra.bookboard.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDate
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Read the paths in the open-queue file and clear it, under a lock. */
private fun drainOpenQueue(queue: File): List<File> {
    if (!queue.isFile || queue.length() == 0L) return emptyList()
    val text = runCatching {
        RandomAccessFile(queue, "rw").use { raf ->
            raf.channel.lock().use {
                // Checked again under the lock, since another process may have drained the queue
                // meanwhile.
                if (raf.length() == 0L) return emptyList()
                val bytes = ByteArray(raf.length().toInt())
                raf.seek(0)
                raf.readFully(bytes)
                // Emptying the file while still locked hands each queued path to one reader only.
                raf.setLength(0)
                String(bytes, Charsets.UTF_8)
            }
        }
    }.getOrNull() ?: ""
    // Blank lines and paths that no longer name a regular file are dropped.
    return text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        .map(::File).filter { it.isFile }
}
/**
 * Are two places the same spot? PDFs compare by page, other books by
 * chapter and paragraph.
 */
private fun samePlace(a: Place, b: Place, pdf: Boolean): Boolean =
    if (pdf) a.page == b.page
    else a.chapter == b.chapter && a.paragraph == b.paragraph

/** A readable name for where a bookmark points. */
private fun bookmarkLabel(session: ReaderSession): String =
    if (session.pdf != null) "Page ${session.page + 1}"
    else session.chapters.getOrNull(session.chapter)?.title ?: "Bookmark"

/** The app's state and actions: the window reads the state, and every action starts here. */
class AppModel {
    internal val store = Store(File(System.getProperty("user.home"), ".bookboard-desktop"))
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val audioEngine = AudioEngine(::updateAudio)

    // ── Window ────────────────────────────────────────────────────────────
    internal var page by mutableStateOf(DeskPage.LIBRARY)
    var night by mutableStateOf(false)
    var fontSize by mutableIntStateOf(18)
    var status by mutableStateOf<String?>(null)
    /** A copy of [Store.saved] for the screens; [edit] changes both. */
    var saved by mutableStateOf(Saved())
        private set

    // ── Library ───────────────────────────────────────────────────────────
    var books by mutableStateOf<List<LocalBook>>(emptyList())
    var capped by mutableStateOf(false)
    /** Cover bytes by book path; null when the book has none. */
    var covers by mutableStateOf<Map<String, ByteArray?>>(emptyMap())

    // ── Reader ────────────────────────────────────────────────────────────
    var reader by mutableStateOf<ReaderSession?>(null)
    var renderGen by mutableIntStateOf(0)
    var definition by mutableStateOf<String?>(null)

    // ── Audio ─────────────────────────────────────────────────────────────
    var streaming by mutableStateOf(false)
    var streamProgress by mutableFloatStateOf(-1f)
    var audioPlaying by mutableStateOf(false)
    var audioFraction by mutableFloatStateOf(0f)
    var audioElapsed by mutableStateOf("0:00")
    var audioTotal by mutableStateOf("0:00")
    var audioTime by mutableStateOf("0:00")
    var audioBuffering by mutableStateOf(false)
    var audioCoverBytes by mutableStateOf<ByteArray?>(null)

    // ── Store ─────────────────────────────────────────────────────────────
    var dashTab by mutableStateOf(DashTab.HOME)
    var dashRows by mutableStateOf<List<DashRow>>(emptyList())
    var dashCategories by mutableStateOf<List<StoreCategory>>(emptyList())
    var dashLoading by mutableStateOf(false)
    var browse by mutableStateOf<BrowseTarget?>(null)
    var browseBooks by mutableStateOf<List<RemoteBook>>(emptyList())
    var browsePage by mutableIntStateOf(0)
    var browseHasMore by mutableStateOf(false)
    var browseError by mutableStateOf<String?>(null)
    var browseLoading by mutableStateOf(false)
    var browseGen by mutableIntStateOf(0)
    var browseSubs by mutableStateOf<List<StoreCategory>>(emptyList())
    var browseSubId by mutableStateOf("")
    var detail by mutableStateOf<BookInfo?>(null)
    var detailBook by mutableStateOf<RemoteBook?>(null)
    var detailError by mutableStateOf<String?>(null)
    var downloadProgress by mutableFloatStateOf(-1f)
    var downloading by mutableStateOf(false)

    // ── Search ────────────────────────────────────────────────────────────
    var searchText by mutableStateOf("")
    /** The query last submitted, which More pages on while the field is edited. */
    private var searchedText = ""
    var sections by mutableStateOf<Map<RemoteSource, Section>>(emptyMap())

    // ── Account ───────────────────────────────────────────────────────────
    var account by mutableStateOf<Account?>(null)
    var cloudBooks by mutableStateOf<List<CloudBook>>(emptyList())
    var loginQr by mutableStateOf<ImageBitmap?>(null)
    var loginWords by mutableStateOf("")

    // ── Update gate ───────────────────────────────────────────────────────
    internal var gate by mutableStateOf(UpdateGate.CHECKING)
    var release by mutableStateOf<RemoteRelease?>(null)
    var updateProgress by mutableFloatStateOf(-1f)
    var updateError by mutableStateOf<String?>(null)

    /** Bumped whenever the place moves by a jump, so the reader scrolls to it. */
    var jumpGen by mutableIntStateOf(0)

    private val narration = Narration()
    private var minutesJob: Job? = null
    private var hitsJob: Job? = null
    private var browseJob: Job? = null
    private var loginJob: Job? = null
    private var searchGen = 0

    init {
        store.load()
        publish()
        scope.launch { start() }
    }

    /** The start: library, sign-in, update gate, store, then the open-queue poll. */
    private suspend fun start() {
        refresh()
        scope.launch {
            account = withContext(Dispatchers.IO) { runCatching { checkSignedIn() }.getOrNull() }
            if (account != null) loadCloud()
        }
        scope.launch {
            // A check that throws counts as unreachable, which opens the gate.
            val check = withContext(Dispatchers.IO) { runCatching { runUpdateCheck() }.getOrDefault(UpdateCheck.Unreachable) }
            if (check is UpdateCheck.Required) {
                release = check.release
                gate = UpdateGate.REQUIRED
            } else {
                gate = UpdateGate.OPEN
            }
        }
        loadDashboard(false)
        while (scope.isActive) {
            delay(1_000)
            openFiles(withContext(Dispatchers.IO) { drainOpenQueue(File(store.dir, "open-queue")) }, this)
        }
    }

    private fun publish() {
        saved = store.saved
        night = saved.night
        fontSize = saved.fontSize
    }

    /** Changes the saved state, writes it and shows it. */
    fun edit(change: Saved.() -> Saved) {
        store.saved = store.saved.change()
        store.write()
        publish()
    }

    /** Rescans the library, keeps its metadata, then finds origins and covers off the UI thread. */
    suspend fun refresh() {
        val before = store.saved
        val (fresh, scan) = withContext(Dispatchers.IO) { scanLibrary(this@AppModel) }
        // Edits made during the scan are kept, unless adopted files had their keys remapped.
        store.saved = (if (fresh === before) store.saved else fresh).copy(meta = scan.meta)
        store.write()
        publish()
        books = scan.books
        capped = scan.capped
        val origins = withContext(Dispatchers.IO) { Vault.classifySealed(store.dir, store.saved.origins) }
        if (origins.isNotEmpty()) {
            saveOrigins(origins)
            publish()
        }
        // Covers already shown are kept; only books without one are looked at again.
        val known = covers
        covers = withContext(Dispatchers.IO) { scan.books.associate { it.path to (known[it.path] ?: coverFor(it)) } }
    }

    /** A cached cover, or one made from the book once; a failure is marked and not tried again. */
    private fun coverFor(book: LocalBook): ByteArray? {
        Covers.read(store.dir, book.path)?.let { return it }
        if (book.format != BookFormat.PDF && book.format != BookFormat.EPUB) return null
        if (Covers.missed(store.dir, book.path)) return null
        val bytes = coverOf(book)
        if (bytes == null || Covers.write(store.dir, book.path, bytes) == null) {
            Covers.markMissing(store.dir, book.path)
            return null
        }
        return bytes
    }

    /** Opens a file from outside: a known copy opens, otherwise the file is imported first. */
    fun openExternal(file: File) {
        scope.launch {
            val known = books
            known.firstOrNull { it.path == file.absolutePath }?.let { open(it); return@launch }
            val twin = withContext(Dispatchers.IO) { findDuplicates(listOf(file), known) }.firstOrNull()
            if (twin != null) {
                open(twin.second)
                return@launch
            }
            importPaths(listOf(file), false, emptyList(), known)
            books.firstOrNull { it.path == file.absolutePath }?.let(::open)
        }
    }

    /** A dropped folder is imported as a folder, a file as a file. */
    fun importDropped(file: File) {
        if (file.isDirectory) importFolder(file, false) else importFiles(listOf(file))
    }

    fun importFiles(files: List<File>) {
        scope.launch { importPaths(files, false, emptyList(), books) }
    }

    /** Adds a folder, or with [replace] makes it the library folder. */
    fun importFolder(dir: File, replace: Boolean) {
        scope.launch { importPaths(emptyList(), replace, listOf(dir.absolutePath), books) }
    }

    fun rescan() {
        scope.launch { refresh() }
    }

    fun showLibrary() {
        page = DeskPage.LIBRARY
    }

    /** Loads a book off the UI thread and shows it in a new session. */
    fun open(book: LocalBook) {
        scope.launch {
            status = null
            // The old book closes and the library refreshes first, since a refresh clears the
            // vault's read- files, which a saved audiobook plays from.
            if (closeReader(rescan = false)) refresh()
            val loaded = runCatching { withContext(Dispatchers.IO) { loadBookNow(this@AppModel, File(book.path), book) } }
                .getOrElse { status = it.message ?: "This book could not be opened."; return@launch }
            val progress = loaded.progress
            show(ReaderSession(loaded.book, loaded.chapters, loaded.pdf, loaded.audio, progress.place, progress.bookmarks))
        }
    }

    private fun show(session: ReaderSession) {
        reader = session
        startMinutes()
        if (session.book.format == BookFormat.EPUB) scope.launch {
            val font = withContext(Dispatchers.IO) { runCatching { bookFont(File(session.book.path), session.book) }.getOrNull() }
            if (reader === session) session.bookFont = font
        }
        session.audio?.let { audio ->
            audioCoverBytes = null
            if (!streaming) audioEngine.open(audio.file)
            scope.launch(Dispatchers.IO) { readCover(this@AppModel, session) }
        }
        session.pdf?.let {
            session.fit = runCatching { PdfFit.valueOf(saved.pdfFit) }.getOrDefault(PdfFit.CUSTOM)
            session.spread = saved.pdfSpread
            session.anchor = session.page
            scope.launch {
                val outline = withContext(Dispatchers.IO) { loadOutline(session) }
                if (reader === session) session.outline = outline
            }
            render()
        }
    }

    /** Counts a minute read for today each minute a book stays open. */
    private fun startMinutes() {
        minutesJob?.cancel()
        minutesJob = scope.launch {
            while (true) {
                delay(60_000)
                val day = LocalDate.now().toString()
                edit { copy(minutesByDay = minutesByDay + (day to (minutesByDay[day] ?: 0) + 1)) }
            }
        }
    }

    /** Renders the open PDF's current page; a newer render makes this one stale. */
    private fun render() {
        val session = reader ?: return
        val pdf = session.pdf ?: return
        val gen = ++renderGen
        scope.launch(Dispatchers.IO) {
            renderPage(pdf, session, this@AppModel, gen, session.page, session.continuous, session.spread, session.rotation)
        }
    }

    /** Back from the reader: saves the place, closes the book and (with [rescan]) refreshes the library; false when none was open. */
    fun closeReader(rescan: Boolean = true): Boolean {
        val session = reader ?: return false
        saveProgress(session)
        stopReading()
        audioEngine.stop()
        minutesJob?.cancel()
        hitsJob?.cancel()
        reader = null
        streaming = false
        audioCoverBytes = null
        session.close()
        if (rescan) rescan()
        return true
    }

    private fun saveProgress(session: ReaderSession) {
        val progress = Progress(session.place(), session.marks.toList(), System.currentTimeMillis(), session.fraction())
        edit { copy(progress = this.progress + (session.book.path to progress)) }
    }

    /** Writes the open book's place and the store, and stops sound. */
    fun flush() {
        reader?.let(::saveProgress)
        stopReading()
        audioEngine.stop()
        store.write()
    }

    fun rememberParagraph(paragraph: Int) {
        reader?.paragraph = paragraph
    }

    /** Moves to the current search hit. */
    fun jumpToHit() {
        val session = reader ?: return
        val hit = session.hits.getOrNull(session.hitIndex) ?: return
        goTo(Place(hit.chapter, hit.paragraph, hit.page))
    }

    /** Searches the open book: text books at once, a PDF in the background. */
    fun setQuery(text: String) {
        val session = reader ?: return
        session.query = text
        hitsJob?.cancel()
        val query = text.trim()
        session.hits = emptyList()
        session.hitIndex = 0
        if (query.isEmpty()) return
        val pdf = session.pdf
        if (pdf != null) {
            session.indexing = true
            hitsJob = scope.launch(Dispatchers.IO) { rebuildHits(this@AppModel, pdf, session, query) }
        } else {
            session.hits = session.chapters.flatMapIndexed { index, chapter ->
                findPageHits(chapter.paragraphs, query).map { it.copy(chapter = index) }
            }
            jumpToHit()
        }
    }

    fun goTo(place: Place) {
        val session = reader ?: return
        if (session.pdf != null) {
            session.page = place.page.coerceIn(0, session.pdf.pageCount - 1)
            session.anchor = session.page
            render()
        } else {
            session.chapter = place.chapter.coerceIn(0, (session.chapters.size - 1).coerceAtLeast(0))
            session.paragraph = place.paragraph.coerceAtLeast(0)
        }
        jumpGen++
    }

    /** Adds a bookmark here, or removes the one already here. */
    fun toggleBookmark() {
        val session = reader ?: return
        val here = session.place()
        val existing = session.marks.firstOrNull { samePlace(it.place, here, session.pdf != null) }
        if (existing != null) session.marks.remove(existing) else session.marks.add(Bookmark(here, bookmarkLabel(session)))
        saveProgress(session)
    }

    fun removeBookmark(mark: Bookmark) {
        val session = reader ?: return
        session.marks.remove(mark)
        saveProgress(session)
    }

    /** The open book's highlights and notes. */
    fun notes(): List<Annotation> = reader?.let { saved.annotations[it.book.path] }.orEmpty()

    /** Highlights a paragraph (a PDF's current page) in [color] with [note], replacing one already there. */
    fun annotate(paragraph: Int, color: String, note: String) {
        val session = reader ?: return
        val pdf = session.pdf != null
        val text = if (pdf) session.pagePlain else session.chapters.getOrNull(session.chapter)?.paragraphs?.getOrNull(paragraph).orEmpty()
        val added = Annotation(session.chapter, if (pdf) 0 else paragraph, session.page, color, text.take(200), note)
        val path = session.book.path
        edit {
            val kept = annotations[path].orEmpty().filterNot { samePlace(Place(it.chapter, it.paragraph, it.page), Place(added.chapter, added.paragraph, added.page), pdf) }
            copy(annotations = annotations + (path to kept + added))
        }
    }

    fun removeNote(note: Annotation) {
        val path = reader?.book?.path ?: return
        edit { copy(annotations = annotations + (path to annotations[path].orEmpty() - note)) }
    }

    fun define(word: String) {
        val clean = word.trim().trim { !it.isLetterOrDigit() }
        if (clean.isEmpty()) return
        definition = "Looking up “$clean”…"
        scope.launch { definition = withContext(Dispatchers.IO) { defineText(clean) } }
    }

    /** Reads the chapter from the current paragraph, or the PDF page, aloud. */
    fun readAloud() {
        val session = reader ?: return
        val text = if (session.pdf != null) session.pagePlain
        else session.chapters.getOrNull(session.chapter)?.paragraphs?.drop(session.paragraph)?.joinToString("\n").orEmpty()
        scope.launch {
            val problem = withContext(Dispatchers.IO) { narration.speak(text) }
            if (problem != null) showStatus(problem)
        }
    }

    fun stopReading() {
        narration.stop()
    }

    /** Play or pause; a track that has played to its end starts again. */
    fun togglePlay() {
        val audio = reader?.audio ?: return
        if (audioEngine.running) audioEngine.toggle() else audioEngine.open(audio.file)
    }

    /** Changes the PDF view, keeps fit and spread, and renders again. */
    fun showPdf(change: ReaderSession.() -> Unit) {
        val session = reader ?: return
        val pdf = session.pdf ?: return
        session.change()
        session.page = session.page.coerceIn(0, pdf.pageCount - 1)
        session.anchor = session.page
        if (session.fit.name != saved.pdfFit || session.spread != saved.pdfSpread) {
            edit { copy(pdfFit = session.fit.name, pdfSpread = session.spread) }
        }
        render()
    }

    fun loadThumbs() {
        val session = reader ?: return
        val pdf = session.pdf ?: return
        scope.launch(Dispatchers.IO) { loadThumbsJob(session.page, pdf, session) }
    }

    /** One page of one source's search results (blocking). */
    fun search(source: RemoteSource, text: String, page: Int): RemotePage = when (source) {
        RemoteSource.BOOKBOARD -> Catalog.bookBoard(text, page)
        RemoteSource.GUTENBERG -> Catalog.gutenberg(text, page)
        RemoteSource.ARCHIVE -> Catalog.archive(text, page)
    }

    /** Searches every source at once, each into its own section. */
    fun runSearch(text: String) {
        searchText = text
        val query = text.trim()
        if (query.isEmpty()) return
        searchedText = query
        val gen = ++searchGen
        sections = RemoteSource.entries.associateWith { Section(loading = true) }
        RemoteSource.entries.forEach { source ->
            scope.launch {
                val result = withContext(Dispatchers.IO) { searchRemote(this@AppModel, source, query) }.second
                if (gen != searchGen) return@launch
                sections = sections + (source to result.fold(
                    { Section(it.hits, 1, it.hasMore) },
                    { Section(error = it.message ?: "This search failed.") },
                ))
            }
        }
    }

    fun moreSearch(source: RemoteSource) {
        val current = sections[source] ?: return
        if (current.loading) return
        sections = sections + (source to current.copy(loading = true))
        val gen = searchGen
        scope.launch {
            val result = withContext(Dispatchers.IO) { searchPage(source, searchedText, current.page + 1) }
            if (gen != searchGen) return@launch
            sections = sections + (source to result.fold(
                { next -> Section(current.hits + next.hits.filter { hit -> current.hits.none { it.key == hit.key } }, current.page + 1, next.hasMore) },
                { current.copy(error = it.message ?: "This search failed.", hasMore = false) },
            ))
        }
    }

    /** Shows the tab's cache, and fetches the board when [force]d or the cache is stale. */
    fun loadDashboard(force: Boolean) {
        val tab = dashTab
        val cacheFile = dashboardCacheFile(store.dir, tab)
        scope.launch {
            val cached = withContext(Dispatchers.IO) { loadCachedDashboard(cacheFile) }
            if (cached != null && dashTab == tab) {
                dashRows = cached.rows
                dashCategories = cached.categories
            }
            if (!force && cached != null && dashboardCacheFresh(cached, System.currentTimeMillis())) return@launch
            dashLoading = true
            val feed = withContext(Dispatchers.IO) { loadBoard(tab) }
            val famous = if (tab == DashTab.HOME) withContext(Dispatchers.IO) { loadFamous() } else emptyList()
            val rows = if (famous.isEmpty()) feed.first else feed.first + DashRow(FAMOUS_ROW, famous)
            withContext(Dispatchers.IO) { saveDashboard(cacheFile, System.currentTimeMillis(), rows, feed) }
            if (dashTab == tab) {
                if (rows.isNotEmpty()) {
                    if (status == STORE_FAILED) status = null
                    dashRows = rows
                    dashCategories = feed.second
                } else if (cached == null) {
                    status = STORE_FAILED
                }
            }
            // Cleared whichever tab shows now: a tab with a fresh cache starts no load that would clear it.
            dashLoading = false
        }
    }

    /** Shows a tab from its cache, refreshing it soon when stale. */
    fun selectTab(tab: DashTab) {
        dashTab = tab
        browse = null
        dashRows = emptyList()
        dashCategories = emptyList()
        scope.launch {
            val cached = withContext(Dispatchers.IO) { loadCachedDashboard(dashboardCacheFile(store.dir, tab)) }
            if (dashTab != tab) return@launch
            cached?.let {
                dashRows = it.rows
                dashCategories = it.categories
            }
            if (cached == null || !dashboardCacheFresh(cached, System.currentTimeMillis())) scheduleDashboardRefresh(this@AppModel, 300, tab)
        }
    }

    /** The feed's rows and the tab's category shelves, with the feed's categories. */
    internal suspend fun bookboardShelves(tab: DashTab): Pair<List<DashRow>, List<StoreCategory>> {
        val (rows, categories) = Catalog.dashboardFeed(tab.category)
        return rows + loadShelfRows(tab).filterNotNull() to categories
    }

    /** How "See all" on [row] browses: the Gutenberg row, a category shelf, a feed shelf, or the row's own books. */
    fun browseTargetFor(row: DashRow): BrowseTarget {
        val category = dashTab.category
        if (row.title == FAMOUS_ROW) return BrowseTarget(row.title, BrowseMode.FAMOUS, "", category)
        shelfQueries(dashTab).firstOrNull { it.title == row.title }?.let {
            return BrowseTarget(row.title, BrowseMode.CATEGORY, it.categoryId, it.categoryType)
        }
        feedShelves.entries.firstOrNull { it.value == row.title }?.let {
            return BrowseTarget(row.title, BrowseMode.SHELF, it.key, category)
        }
        return BrowseTarget(row.title, BrowseMode.LOADED, "", category, books = row.books)
    }

    /** Opens a browse view at its first page. */
    fun openBrowse(target: BrowseTarget) {
        browse = target
        browseSubs = emptyList()
        selectSub(null)
    }

    /** Restarts the browse view with a subcategory, or none. */
    fun selectSub(sub: StoreCategory?) {
        val target = browse ?: return
        browseJob?.cancel()
        browseSubId = sub?.subId.orEmpty()
        browseBooks = target.books
        browsePage = 0
        browseHasMore = false
        browseError = null
        browseGen++
        browseLoading = false
        moreBrowse()
    }

    fun moreBrowse() {
        val target = browse ?: return
        if (browseLoading) return
        browseLoading = true
        val gen = browseGen
        val subId = browseSubId
        val sub = browseSubs.firstOrNull { subId.isNotEmpty() && it.subId == subId }
        browseJob = scope.launch { loadMoreBrowseJob(this, target, browsePage + 1, gen, subId, target.key, sub) }
    }

    /** Shows a book's detail; store books load theirs. */
    fun openDetail(book: RemoteBook) {
        detailBook = book
        detail = null
        detailError = null
        if (book.source != RemoteSource.BOOKBOARD) {
            detail = BookInfo(book, book.detail, null, "", "", 0.0)
            return
        }
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadBookDetail(book) } }
                .onSuccess { if (detailBook == book) detail = it }
                .onFailure { if (detailBook == book) detailError = it.message ?: "This book could not load." }
        }
    }

    /** Downloads a book (or its [sample]) into the vault and opens it; a new audiobook streams. */
    fun read(book: RemoteBook, sample: Boolean) {
        if (downloading) return
        val wanted = if (sample) {
            val file = detail?.sample ?: return
            book.copy(id = "${book.id}:sample", download = file, locked = false)
        } else book
        downloading = true
        downloadProgress = 0f
        status = null
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) { resolveRemoteFile(wanted) }
                val target = Vault.path(store.dir, wanted.key)
                if (file.format == BookFormat.MP3 && !peekAudio(target)) {
                    listen(wanted, file, target)
                    return@launch
                }
                val saved = withContext(Dispatchers.IO) {
                    Downloader.download(store.dir, wanted, file) { done, total ->
                        if (total > 0) scope.launch { saveBookProgress(this@AppModel, (done.toFloat() / total).coerceIn(0f, 1f)) }
                    }
                }
                withContext(Dispatchers.IO) {
                    wanted.coverUrl?.let(::fetchCover)?.let { Covers.write(store.dir, saved.absolutePath, it) }
                }
                rememberOrigin(saved.absolutePath, wanted.source)
                refresh()
                books.firstOrNull { it.path == saved.absolutePath }?.let(::open)
            } catch (error: Exception) {
                status = error.message ?: "The download failed."
            } finally {
                downloading = false
                downloadProgress = -1f
            }
        }
    }

    /** Streams an audiobook into a temporary file and plays it as it comes; the download seals it. */
    private suspend fun listen(book: RemoteBook, file: RemoteFile, target: File) {
        closeReader()
        // Not in the vault folder: the refresh that follows the download clears read- files there.
        val play = withContext(Dispatchers.IO) { File.createTempFile("read-", ".mp3") }
        val hold = StreamHold()
        streamProgress = 0f
        scope.launch(Dispatchers.IO) {
            runCatching { downloadStream(play, file, target, book, hold) }.onFailure {
                withContext(Dispatchers.Main) {
                    status = it.message ?: "Playback failed."
                    streamProgress = -1f
                }
            }
        }
        if (!isAudioReady(play, hold)) {
            status = hold.error?.message ?: "Playback failed."
            return
        }
        val local = LocalBook(target.absolutePath, book.title, book.author, BookFormat.MP3, System.currentTimeMillis(), true)
        val progress = store.saved.progress[target.absolutePath] ?: Progress()
        streaming = true
        val session = ReaderSession(local, emptyList(), null, AudioTrack(play, true), progress.place, progress.bookmarks)
        show(session)
        // A short book may have finished downloading already, before this session existed.
        streaming = !hold.done
        audioEngine.open(play, hold.expected.takeIf { it > 0 } ?: file.sizeBytes, true) { hold.done }
        scope.launch(Dispatchers.IO) { applyCover(book, target, play) }
    }

    /** Waits until a streamed file holds enough to start, or its download ends; false when it failed. */
    internal suspend fun waitForAudio(play: File, hold: StreamHold): Boolean {
        audioBuffering = true
        // 64 KB is a few seconds of speech, enough for the player to measure and start.
        while (!hold.done && play.length() < 65_536) delay(100)
        audioBuffering = false
        return hold.error == null && play.isFile
    }

    fun rememberOrigin(path: String, source: RemoteSource) {
        saveOrigins(mapOf(path to source.name))
        publish()
    }

    /** Shows the saved cloud shelves at once, then fresh ones. */
    private fun loadCloud() {
        cloudBooks = QrLogin(store.dir).savedShelves()
        scope.launch { freshLibrary(this@AppModel)?.let { cloudBooks = it } }
    }

    /** Shows a sign-in code and polls it until approved; an expired code is replaced. */
    fun startLogin() {
        if (account != null || loginJob?.isActive == true) return
        val client = QrLogin(store.dir)
        loginJob = scope.launch {
            while (account == null) {
                val token = runCatching { withContext(Dispatchers.IO) { client.loginToken() } }.getOrElse {
                    loginWords = (it.message ?: "Sign-in could not start.") + " Retrying…"
                    delay(5_000)
                    continue
                }
                loginQr = qrImage(token).toComposeImageBitmap()
                loginWords = "Scan this code with the BookBoard app."
                var renew = false
                while (!renew) {
                    delay(2_000)
                    when (withContext(Dispatchers.IO) { client.loginStatus(token) }) {
                        "approved" -> {
                            val signed = finishLogin(client, token)
                            if (signed != null) {
                                account = signed
                                loginQr = null
                                page = DeskPage.ACCOUNT
                                loadCloud()
                                return@launch
                            }
                            loginWords = "Sign-in did not finish. Here is a new code."
                            renew = true
                        }
                        "expired", "invalid" -> {
                            loginWords = "The code expired. Here is a new one."
                            renew = true
                        }
                        "error" -> loginWords = "Sign-in could not be checked. Retrying…"
                    }
                }
            }
        }
    }

    fun signOut() {
        loginJob?.cancel()
        QrLogin(store.dir).clear()
        account = null
        cloudBooks = emptyList()
        page = DeskPage.LOGIN
    }

    /** Installs the required release, hands over to its launcher and exits. */
    fun installUpdate() {
        val wanted = release ?: return
        updateError = null
        updateProgress = 0f
        scope.launch {
            runCatching {
                val launcher = withContext(Dispatchers.IO) {
                    Updates.install(store.dir, wanted) { done, total ->
                        if (total > 0) scope.launch { reportUpdateProgress(done.toFloat() / total) }
                    }
                }
                Updates.handoff(launcher)
                flush()
                exitProcess(0)
            }.onFailure {
                updateError = it.message ?: "The update failed."
                updateProgress = -1f
            }
        }
    }
}

/** Said when neither the store nor its cache gives a dashboard. */
private const val STORE_FAILED = "The store could not load."

/** The title of the Gutenberg row on the Home tab. */
internal const val FAMOUS_ROW = "Popular classics"
