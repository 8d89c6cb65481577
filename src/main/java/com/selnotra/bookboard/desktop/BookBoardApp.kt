/*
 * Builds the desktop window's Compose interface from one AppModel. BookBoardApp picks a single
 * page from the model's update gate, open reader session, current DeskPage, detail book and
 * account. The pages read model fields and call model methods on click, and keep no state of their
 * own beyond scroll position. The shared pieces at the end give every page the same word buttons,
 * choice rows, placeholders and covers. Remote covers are fetched off the UI thread and kept by
 * URL in a cache shared across the file, while local picture bytes are decoded once per array.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** The window's content: the update gate, then the top bar and the current page. */
@Composable
internal fun BookBoardApp(model: AppModel, window: ComposeWindow) {
    // Read once into a local so the null check below and the ReaderPage call see the same session
    // value.
    val session = model.reader
    // The colour scheme follows the model's night flag, so toggling it restyles every page at
    // once.
    MaterialTheme(colorScheme = if (model.night) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Branch order sets priority: until the gate is OPEN nothing else shows, not even an
            // open book, and an open book hides the top bar.
            when {
                model.gate != UpdateGate.OPEN -> UpdateGatePage(model)
                // An open book takes the whole window; its Back returns to the page below.
                session != null -> ReaderPage(model, session)
                else -> Column(Modifier.fillMaxSize()) {
                    TopBar(model)
                    HorizontalDivider()
                    Box(Modifier.fillMaxSize()) {
                        when (model.page) {
                            DeskPage.LIBRARY -> LibraryPage(model, window)
                            // The book detail covers the store and search pages it was opened from.
                            DeskPage.DASHBOARD -> if (model.detailBook != null) DetailPage(model) else StorePage(model)
                            DeskPage.SEARCH -> if (model.detailBook != null) DetailPage(model) else RemoteSearchPage(model)
                            // Both sign-in pages resolve by account alone, so when sign-in
                            // completes on the LOGIN page the account page replaces the QR code
                            // without a page change, and signing out does the reverse.
                            DeskPage.LOGIN, DeskPage.ACCOUNT -> if (model.account == null) SignInPage(model) else AccountPage(model)
                        }
                    }
                }
            }
        }
    }
}

/** The page buttons, the night toggle and the status line. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TopBar(model: AppModel) {
    FlowRow(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An open book detail belongs to the page it was opened on, so changing page closes it.
        val go = { target: DeskPage ->
            model.detailBook = null
            model.page = target
        }
        // A button is selected when its page is current; clicking the current page again still
        // clears an open detail, which returns to the list that detail covered.
        Word("Store", selected = model.page == DeskPage.DASHBOARD) { go(DeskPage.DASHBOARD) }
        Word("Library", selected = model.page == DeskPage.LIBRARY) { go(DeskPage.LIBRARY) }
        Word("Search", selected = model.page == DeskPage.SEARCH) { go(DeskPage.SEARCH) }
        // LOGIN and ACCOUNT light the same button, which reads Sign in or Account depending on
        // whether an account exists.
        val signIn = model.page == DeskPage.LOGIN || model.page == DeskPage.ACCOUNT
        if (model.account == null) Word("Sign in", selected = signIn) { go(DeskPage.LOGIN) }
        else Word("Account", selected = signIn) { go(DeskPage.ACCOUNT) }
        // The label names the mode a click switches to, so it reads Day while night mode is on.
        Word(if (model.night) "Day" else "Night") { model.edit { copy(night = !night) } }
        // The status line flows after the buttons and is cut to two lines, so a long message
        // cannot push the page far down.
        model.status?.let { Text(it, Modifier.align(Alignment.CenterVertically), maxLines = 2, fontSize = 13.sp) }
    }
}

/** The startup gate: the check under way, or a required update. */
@Composable
private fun UpdateGatePage(model: AppModel) {
    Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        // While the check runs only the waiting line shows; the early return skips the rest of the
        // column.
        if (model.gate == UpdateGate.CHECKING) {
            Text("Checking for updates…", fontSize = 18.sp)
            return@Column
        }
        Text("An update is required", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        model.release?.let { Text("Version ${it.version}", Modifier.padding(8.dp), fontSize = 16.sp) }
        // A negative updateProgress means no install is running; the button is disabled while
        // progress is zero or more, so it cannot be clicked again while the bar is showing.
        Word("Update now", enabled = model.updateProgress < 0f) { model.installUpdate() }
        if (model.updateProgress >= 0f) {
            // The progress is passed as a lambda, so the bar reads the current value each time it
            // draws; 0 to 1 runs from empty to full.
            LinearProgressIndicator({ model.updateProgress }, Modifier.width(320.dp).padding(top = 12.dp))
        }
        model.updateError?.let { Text(it, Modifier.padding(top = 8.dp), MaterialTheme.colorScheme.error) }
    }
}

/** Search field and one section of hits per source. */
@Composable
private fun RemoteSearchPage(model: AppModel) {
    // Hits grow a page at a time, so the whole column scrolls rather than each source's section.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                model.searchText, { model.searchText = it }, Modifier.width(420.dp),
                singleLine = true, label = { Text("Title or author") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions { model.runSearch(model.searchText) },
            )
            // Enter in the field and this button run the same search; only the button is disabled
            // for blank text.
            GlyphButton(Glyph.SEARCH, enabled = model.searchText.isNotBlank()) { model.runSearch(model.searchText) }
        }
        // Sources show in the enum's order, and a source with no entry in sections is left out
        // entirely.
        for (source in RemoteSource.entries) {
            val section = model.sections[source] ?: continue
            Text(sourceName(source.name), Modifier.padding(top = 16.dp, bottom = 6.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            section.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The empty message waits until loading ends without an error, so it does not flash
            // while the first page is still coming.
            if (section.hits.isEmpty() && section.error == null && !section.loading) Text("No books found.")
            BookRow(section.hits) { model.openDetail(it) }
            if (section.loading) Text("Searching…")
            // More is hidden while a page loads, so this page cannot ask a source for two next
            // pages at once.
            if (section.hasMore && !section.loading) Word("More") { model.moreSearch(source) }
        }
    }
}

/** The sign-in QR code and what the portal says about it. */
@Composable
private fun SignInPage(model: AppModel) {
    // A fresh code is asked for each time the page shows.
    LaunchedEffect(Unit) { model.startLogin() }
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Sign in with BookBoard", Modifier.padding(bottom = 12.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        val qr = model.loginQr
        // The white backing keeps the code readable on the dark scheme; until the code arrives, a
        // placeholder of the same size holds its place.
        if (qr != null) Image(qr, "Sign-in code", Modifier.size(260.dp).background(Color.White))
        else Placeholder("QR", 260.dp, 260.dp)
        Text(model.loginWords, Modifier.padding(12.dp))
    }
}

/** The signed-in account's details and Sign out. */
@Composable
private fun AccountPage(model: AppModel) {
    // Draws nothing when no account is set, though BookBoardApp routes here only when one is.
    val account = model.account ?: return
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Account", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Name: ${account.name}")
        Text("E-mail: ${account.email}")
        // Mobile and status are optional and left out when blank; name and e-mail always show.
        if (account.mobile.isNotBlank()) Text("Mobile: ${account.mobile}")
        if (account.status.isNotBlank()) Text("Status: ${account.status}")
        // Zero means the portal gave no sign-in time.
        if (account.signedInAt > 0) Text("Signed in: ${DateFormat.getDateTimeInstance().format(Date(account.signedInAt))}")
        Word("Sign out") { model.signOut() }
    }
}

// ── Shared pieces ─────────────────────────────────────────────────────

/** The word a glyph button shows. */
internal val Glyph.word: String
    get() = when (this) {
        // The when is an expression with no else, so a new Glyph constant must get its word here
        // before the code compiles.
        Glyph.BACK -> "Back"
        Glyph.SEARCH -> "Search"
        Glyph.MARK -> "Mark"
        Glyph.MARKS -> "Marks"
        Glyph.LIST -> "Contents"
        Glyph.TUNE -> "Settings"
        Glyph.LEFT -> "Prev"
        Glyph.RIGHT -> "Next"
        Glyph.PLUS -> "+"
        Glyph.MINUS -> "−"
        Glyph.CLOSE -> "Close"
        Glyph.PLAY -> "Play"
        Glyph.PAUSE -> "Pause"
    }

/** A button with a word; a selected one is filled, the others outlined. */
@Composable
internal fun Word(text: String, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Both kinds of button share this padding, so selected and plain buttons are the same size in
    // a row.
    val padding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
    if (selected) Button(onClick, enabled = enabled, contentPadding = padding) { Text(text) }
    else OutlinedButton(onClick, enabled = enabled, contentPadding = padding) { Text(text) }
}

/** A glyph button, shown as its word. */
@Composable
internal fun GlyphButton(glyph: Glyph, enabled: Boolean = true, onClick: () -> Unit) =
    Word(glyph.word, enabled = enabled, onClick = onClick)

/** A labelled row of buttons, one per value, the current one selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> Choices(label: String, values: List<T>, current: T?, name: (T) -> String, pick: (T) -> Unit) {
    // The label sits above its row; the values wrap onto more lines as the window narrows.
    Text(label, Modifier.padding(top = 8.dp, bottom = 2.dp), fontSize = 13.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection uses ==, so a null current, or one not in the list, leaves every button
        // outlined.
        values.forEach { Word(name(it), selected = it == current) { pick(it) } }
    }
}

/** An enum constant as a word: JUSTIFY gives "Justify". */
internal fun nameOf(value: Enum<*>): String = value.name.lowercase().replaceFirstChar(Char::uppercase)

/** The enum constant a saved name stands for, or [default] for an unknown name. */
internal inline fun <reified T : Enum<T>> savedChoice(name: String, default: T): T =
    enumValues<T>().firstOrNull { it.name == name } ?: default

/** How a source's saved name reads. */
internal fun sourceName(name: String): String = when (name) {
    // Compares against the name a source was saved under, so stored names and live constants read
    // alike; an unknown name shows as saved, for example OLD stays OLD.
    RemoteSource.BOOKBOARD.name -> "BookBoard"
    RemoteSource.GUTENBERG.name -> "Project Gutenberg"
    RemoteSource.ARCHIVE.name -> "Internet Archive"
    else -> name
}

/** Picture bytes decoded once per byte array; undecodable bytes give null. */
@Composable
internal fun rememberImage(bytes: ByteArray?): ImageBitmap? = remember(bytes) {
    // remember is keyed by the array, and arrays compare by identity, so a new array holding the
    // same bytes is decoded again; a decoding failure gives null, which is drawn like a missing
    // picture.
    bytes?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
}

/** Remote covers fetched so far, by URL; null records a failed fetch. */
private val remoteCovers: MutableMap<String, ImageBitmap?> = Collections.synchronizedMap(HashMap())

/** A remote cover, fetched once per URL off the UI thread. */
@Composable
internal fun rememberRemoteCover(url: String?): ImageBitmap? =
    produceState(remoteCovers[url], url) {
        // The cache answers first: a URL already present, even with the null of a failed fetch, is
        // not fetched again, and the state keeps the cached value it started with. The effect
        // restarts when url changes.
        if (url == null || remoteCovers.containsKey(url)) return@produceState
        // Fetch and decode both run on the IO dispatcher; the result is stored under its URL
        // whether or not decoding worked, so every card showing that URL shares it.
        value = withContext(Dispatchers.IO) {
            fetchCover(url)?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
        }.also { remoteCovers[url] = it }
    }.value

/** A cover picture, or a plain box with [word] when there is none. */
@Composable
internal fun Cover(image: ImageBitmap?, word: String, width: Dp, height: Dp) {
    // Crop fills the whole box and trims whatever overflows, so covers of any shape line up
    // evenly.
    if (image != null) Image(image, word, Modifier.size(width, height), contentScale = ContentScale.Crop)
    else Placeholder(word, width, height)
}

/** A plain box standing in for missing art. */
@Composable
internal fun Placeholder(word: String, width: Dp, height: Dp) {
    // The word is centred on the secondary container colour, which both schemes define.
    Box(Modifier.size(width, height).background(MaterialTheme.colorScheme.secondaryContainer), Alignment.Center) {
        Text(word, color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** A store book: cover, title, author and its detail line; a click opens it. */
@Composable
internal fun RemoteBookCard(book: RemoteBook, open: (RemoteBook) -> Unit) {
    // Fixed 132-wide cards with a 124 by 176 cover keep the wrapping rows aligned like a grid.
    Column(Modifier.width(132.dp).padding(4.dp)) {
        // Only the cover is clickable; the title and lines below it are not.
        Box(Modifier.clickable { open(book) }) {
            // With no cover, the placeholder shows the download's format name, or BOOK when there
            // is no download.
            Cover(rememberRemoteCover(book.coverUrl), book.download?.format?.name ?: "BOOK", 124.dp, 176.dp)
        }
        Text(book.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        if (book.author.isNotBlank()) Text(book.author, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
        // A locked book shows Paid in place of its detail line; a blank line is not drawn.
        val line = if (book.locked) "Paid" else book.detail
        if (line.isNotBlank()) Text(line, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
    }
}

/** Store books laid out in rows that wrap. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BookRow(books: List<RemoteBook>, open: (RemoteBook) -> Unit) {
    // Every card is composed at once, since FlowRow is not lazy.
    FlowRow { books.forEach { RemoteBookCard(it, open) } }
}
