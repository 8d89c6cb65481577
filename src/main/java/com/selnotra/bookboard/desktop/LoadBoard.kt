/*
 * Loads a tab's shelves; any failure yields two empty lists.
 */
package com.selnotra.bookboard.desktop

internal suspend fun AppModel.loadBoard(tab: DashTab): Pair<List<DashRow>, List<StoreCategory>> =
    runCatching { bookboardShelves(tab) }.getOrDefault(emptyList<DashRow>() to emptyList())
