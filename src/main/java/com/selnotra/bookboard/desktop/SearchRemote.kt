/*
 * Searches page 1 of a source, pairing the source with its result or captured failure.
 */
package com.selnotra.bookboard.desktop

internal fun searchRemote(model: AppModel, source: RemoteSource, text: String): Pair<RemoteSource, Result<RemotePage>> =
    source to runCatching { model.search(source, text, 1) }
