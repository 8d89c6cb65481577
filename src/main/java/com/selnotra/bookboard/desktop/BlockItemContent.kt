/*
 * Renders one row of a lazy reader list from an item index: it picks the block, works out the
 * row's position in the chapter, and draws either styled text or a decoded picture. Text rows look
 * up a matching annotation to tint their background and pass the session query to highlight.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.skia.Image as SkiaImage

internal class BlockItemContent(
    private val items: List<Block>,
    private val paged: Boolean,
    private val chapter: Chapter?,
    private val session: ReaderSession,
    private val notes: List<Annotation>,
    private val palette: Palette,
    private val model: AppModel,
    private val leading: Int,
    private val side: Dp,
    private val gap: Int,
    private val revision: Int,
    private val weight: FontWeight,
    private val family: FontFamily,
    private val align: TextAlign,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        itemIndex: Int,
    ) {
        // itemIndex indexes items directly, so it must lie within items' bounds.
        val block = items[itemIndex]
        // In paged mode the list starts at the page's first item, so offset into the chapter.
        val logical = if (paged) (chapter?.itemFor(session.paragraph) ?: 0) + itemIndex else itemIndex
        when (block) {
            is Block.Text -> {
                // Maps the logical item to a paragraph, or uses it as is without a chapter.
                // Example: paged, itemFor gives 10, itemIndex 2 → logical 12 → paragraphFor(12).
                val paragraph = chapter?.paragraphFor(logical) ?: logical
                // If several annotations match, only the first one's colour is used.
                val mark = notes.firstOrNull { it.chapter == session.chapter && it.paragraph == paragraph }
                // The tint applies only when a mark exists and revision is non-negative; the end
                // padding is four dp wider than the start.
                Text(
                    highlight(block.text, session.query, palette),
                    with(scope) { Modifier.fillParentMaxWidth() }
                        .padding(start = side, top = 0.dp, end = side + 4.dp, bottom = gap.dp)
                        .background(if (mark != null && revision >= 0) highlightColor(mark.color) else Color.Transparent),
                    palette.text,
                    fontSize = model.fontSize.sp,
                    fontWeight = weight,
                    fontFamily = family,
                    textAlign = align,
                    lineHeight = (model.fontSize + leading).sp,
                    softWrap = true,
                )
            }
            is Block.Picture -> {
                // Keyed on block, so the bytes are decoded once per block rather than on every
                // recomposition.
                val image = remember(block) {
                    // Any decoding failure becomes null instead of throwing.
                    runCatching { SkiaImage.makeFromEncoded(block.bytes).toComposeImageBitmap() }.getOrNull()
                }
                // A picture that failed to decode takes up no space in the list.
                if (image != null) Image(
                    bitmap = image,
                    contentDescription = "Illustration",
                    modifier = with(scope) { Modifier.fillParentMaxWidth() }
                        .padding(start = side, top = 0.dp, end = side + 4.dp, bottom = 14.dp),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}
