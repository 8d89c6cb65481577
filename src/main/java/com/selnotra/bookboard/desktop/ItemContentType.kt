package com.selnotra.bookboard.desktop

internal class ItemContentType(
    private val items: List<Block>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? {
        // A bad index still throws here before null is returned.
        items[index]
        return null
    }
}
