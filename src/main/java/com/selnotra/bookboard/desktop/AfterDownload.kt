package com.selnotra.bookboard.desktop

import java.io.File

/** Once the download lands, record its origin, refresh and settle the streaming state. */
internal suspend fun AppModel.afterDownload(target: File, book: RemoteBook, play: File) {
    rememberOrigin(target.absolutePath, book.source)
    refresh()
    // A null reader also counts as still streaming, since null never equals play.
    streaming = reader?.audio?.file != play
    streamProgress = -1f
}
