package com.selnotra.bookboard.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class ParagraphIndexCollector(
    private val model: AppModel,
    private val chapter: Chapter?,
) : FlowCollector<Int> {
    /**
     * Index 0 is never remembered; otherwise the previous item, mapped to its paragraph, is
     * stored. A comic's page fills the view, so the page shown is stored itself.
     */
    override suspend fun emit(value: Int) {
        if (chapter?.pictureOnly() == true) model.rememberParagraph(value)
        else if (value != 0) model.rememberParagraph(chapter?.paragraphFor(value - 1) ?: value - 1)
    }
}
