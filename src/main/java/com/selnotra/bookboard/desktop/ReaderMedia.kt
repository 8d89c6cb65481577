package com.selnotra.bookboard.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp

/** A PDF: page, zoom, fit, spread, continuous, rotate, thumbnails and print. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PdfView(model: AppModel, session: ReaderSession, pdf: PdfBook) {
    // Thumbnails near the page are made when the rail shows and whenever the page moves.
    LaunchedEffect(session.page, session.showThumbs) { if (session.showThumbs) model.loadThumbs() }
    // A spread turns two pages at a time.
    val step = if (session.spread && !session.continuous) 2 else 1
    Column(Modifier.fillMaxSize()) {
        FlowRow(
            Modifier.fillMaxWidth().padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            GlyphButton(Glyph.LEFT, enabled = session.page > 0) { model.showPdf { page = (page - step).coerceAtLeast(0) } }
            Text("Page ${session.page + 1} of ${pdf.pageCount}", Modifier.align(Alignment.CenterVertically))
            GlyphButton(Glyph.RIGHT, enabled = session.page + 1 < pdf.pageCount) {
                model.showPdf { page = (page + step).coerceAtMost(pdf.pageCount - 1) }
            }
            GlyphButton(Glyph.MINUS) { model.showPdf { zoom = (zoom / 1.2f).coerceAtLeast(0.3f); fit = PdfFit.CUSTOM } }
            Text("${(session.zoom * 100).toInt()}%", Modifier.align(Alignment.CenterVertically))
            GlyphButton(Glyph.PLUS) { model.showPdf { zoom = (zoom * 1.2f).coerceAtMost(5f); fit = PdfFit.CUSTOM } }
            Word("Fit width", selected = session.fit == PdfFit.WIDTH) { model.showPdf { fit = PdfFit.WIDTH } }
            Word("Fit page", selected = session.fit == PdfFit.PAGE) { model.showPdf { fit = PdfFit.PAGE } }
            Word("Spread", selected = session.spread) { model.showPdf { spread = !spread } }
            Word("Continuous", selected = session.continuous) { model.showPdf { continuous = !continuous } }
            Word("Rotate") { model.showPdf { rotation = (rotation + 90) % 360 } }
            Word("Pages", selected = session.showThumbs) { session.showThumbs = !session.showThumbs }
            Word("Print") { runCatching { pdf.print() }.onFailure { model.status = "The page could not be printed." } }
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            if (session.showThumbs) LazyColumn(Modifier.width(120.dp).fillMaxHeight().padding(4.dp)) {
                items(pdf.pageCount) { index ->
                    Column(Modifier.fillMaxWidth().clickable { model.goTo(Place(page = index)) }.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Cover(session.thumbs[index], "${index + 1}", 90.dp, 120.dp)
                        Text("${index + 1}", fontSize = 12.sp, fontWeight = if (index == session.page) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            PdfPages(session, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

/** The rendered pages: one, a spread across, or a strip around the page. */
@Composable
private fun PdfPages(session: ReaderSession, modifier: Modifier) {
    val images = when {
        session.continuous -> listOfNotNull(session.prevImage, session.pageImage, session.extraImage)
        session.spread -> listOfNotNull(session.pageImage, session.extraImage)
        else -> listOfNotNull(session.pageImage)
    }
    BoxWithConstraints(modifier.background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp), Alignment.TopCenter) {
        if (images.isEmpty()) {
            Text("Rendering…")
            return@BoxWithConstraints
        }
        val across = if (session.spread && !session.continuous) images.size else 1
        val room = maxWidth / across - 8.dp
        val roomHigh = maxHeight
        /** The shown width of one page under the current fit. */
        fun width(image: ImageBitmap): Dp = when (session.fit) {
            PdfFit.WIDTH -> room
            PdfFit.PAGE -> min(room, roomHigh * image.width / image.height)
            // Pages render at about 130 dpi, drawn at zoom times a 72 dpi page.
            PdfFit.CUSTOM -> (image.width * session.zoom * 72f / 130f).dp
        }
        // A new page starts scrolled to its top.
        key(session.page) {
            val vertical = rememberScrollState()
            var top by remember { mutableIntStateOf(0) }
            // In the strip the page before sits above, so the view starts at the page itself.
            LaunchedEffect(top) { vertical.scrollTo(top) }
            val scroll = Modifier.verticalScroll(vertical).horizontalScroll(rememberScrollState())
            val page = @Composable { image: ImageBitmap ->
                Image(
                    image, "Page",
                    Modifier.width(width(image)).aspectRatio(image.width.toFloat() / image.height)
                        .onPlaced { if (image === session.pageImage) top = it.positionInParent().y.toInt() },
                )
            }
            if (across > 1) Row(scroll, Arrangement.spacedBy(8.dp)) { images.forEach { page(it) } }
            else Column(scroll, Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally) { images.forEach { page(it) } }
        }
    }
}

/** An audiobook: cover, play / pause, seek, skip, time, buffering and streaming progress. */
@Composable
internal fun AudioView(model: AppModel, session: ReaderSession) {
    // While the slider is dragged it shows the drag, not the player's position.
    var dragged by remember { mutableStateOf<Float?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
        Cover(rememberImage(model.audioCoverBytes), "MP3", 260.dp, 260.dp)
        Text(session.book.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (session.book.author.isNotBlank()) Text(session.book.author)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Word("−15 s") { model.audioEngine.skip(-15) }
            GlyphButton(if (model.audioPlaying) Glyph.PAUSE else Glyph.PLAY) { model.togglePlay() }
            Word("+15 s") { model.audioEngine.skip(15) }
        }
        Slider(
            dragged ?: model.audioFraction, { dragged = it }, Modifier.width(480.dp),
            onValueChangeFinished = {
                dragged?.let(model.audioEngine::seek)
                dragged = null
            },
        )
        Text("${model.audioElapsed} / ${model.audioTotal}")
        if (model.audioBuffering) Text("Buffering…")
        if (model.streaming) {
            val progress = model.streamProgress
            Text(if (progress >= 0f) "Downloading ${(progress * 100).toInt()}%" else "Downloading…")
            if (progress >= 0f) LinearProgressIndicator({ progress }, Modifier.width(480.dp))
        }
    }
}
