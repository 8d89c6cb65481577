/*
 * Converts reading progress, bookmarks, annotations and small keyed maps between org.json objects
 * and Kotlin values. The readers use the opt accessors, so missing or mistyped fields become zero,
 * empty strings or stated defaults instead of throwing, and a null input gives an empty result.
 * Each writer emits the same key names its matching reader expects, so saved data loads back in
 * the same shape. On read, blank strings, non-object entries and keys with nothing usable are
 * dropped.
 */
package com.selnotra.bookboard.desktop

import org.json.JSONArray
import org.json.JSONObject

// ── (De)serialisation ─────────────────────────────────────────────────

internal fun JSONObject.toProgress(): Progress {
    // A missing or non-object "place" becomes an empty object, so toPlace gives chapter, paragraph
    // and page all 0.
    val placeJson = optJSONObject("place") ?: JSONObject()
    val bookmarks = optJSONArray("bookmarks")
    val bookmarkList = buildList {
        if (bookmarks == null) return@buildList
        for (i in 0 until bookmarks.length()) {
            // A non-object entry in the array is skipped, so one bad bookmark does not stop the
            // rest from loading.
            val obj = bookmarks.optJSONObject(i) ?: continue
            val where = obj.optJSONObject("place") ?: JSONObject()
            add(Bookmark(where.toPlace(), obj.optString("label")))
        }
    }
    return Progress(
        place = placeJson.toPlace(),
        bookmarks = bookmarkList,
        lastOpened = optLong("lastOpened"),
        fraction = optDouble("fraction", 0.0).toFloat().coerceIn(0f, 1f),
    )
}

private fun JSONObject.toPlace(): Place =
    Place(optInt("chapter"), optInt("paragraph"), optInt("page"))

internal fun Progress.toJson(): JSONObject = JSONObject()
    .put("place", place.toJson())
    .put(
        "bookmarks",
        JSONArray().also { array ->
            bookmarks.forEach {
                // Each bookmark is written under the "label" and "place" keys that toProgress
                // reads back.
                array.put(JSONObject().put("label", it.label).put("place", it.place.toJson()))
            }
        },
    )
    .put("lastOpened", lastOpened)
    .put("fraction", fraction)

private fun Place.toJson(): JSONObject =
    JSONObject().put("chapter", chapter).put("paragraph", paragraph).put("page", page)

internal fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    // Blank entries are dropped and duplicates collapse: for example, ["a", " ", "a"] gives {"a"}.
    return (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }.toSet()
}

internal fun JSONObject?.toStringLists(): Map<String, List<String>> {
    if (this == null) return emptyMap()
    val out = LinkedHashMap<String, List<String>>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Values are deduplicated through toStringSet, and a key whose array is missing, empty or
        // all blank is left out entirely.
        val values = optJSONArray(key).toStringSet().toList()
        if (key.isNotBlank() && values.isNotEmpty()) out[key] = values
    }
    return out
}

internal fun JSONObject?.toLongMap(): Map<String, Long> {
    if (this == null) return emptyMap()
    val out = LinkedHashMap<String, Long>()
    // A non-numeric value is stored as 0 by optLong rather than skipped.
    val keys = keys(); while (keys.hasNext()) { val k = keys.next(); out[k] = optLong(k) }
    return out
}

internal fun JSONObject?.toIntMap(): Map<String, Int> {
    if (this == null) return emptyMap()
    val out = LinkedHashMap<String, Int>()
    val keys = keys(); while (keys.hasNext()) { val k = keys.next(); out[k] = optInt(k) }
    return out
}

internal fun JSONObject?.toAnnotations(): Map<String, List<Annotation>> {
    if (this == null) return emptyMap()
    val out = LinkedHashMap<String, List<Annotation>>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // A key whose value is not an array is skipped.
        val array = optJSONArray(key) ?: continue
        buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                add(Annotation(
                    obj.optInt("chapter"), obj.optInt("paragraph"), obj.optInt("page"),
                    obj.optString("color", "AMBER").ifBlank { "AMBER" },
                    obj.optString("text"), obj.optString("note"),
                ))
            }
        }.takeIf { it.isNotEmpty() }?.let { out[key] = it }
    }
    return out
}

/**
 * Writes each list as an array under its own key, which is the inverse of toStringLists.
 */
internal fun Map<String, List<String>>.toJsonArrays(): JSONObject = JSONObject().also { out ->
    forEach { (k, v) -> out.put(k, JSONArray(v)) }
}

internal fun Map<String, Long>.toLongJson(): JSONObject = JSONObject().also { out ->
    forEach { (k, v) -> out.put(k, v) }
}

internal fun Map<String, Int>.toIntJson(): JSONObject = JSONObject().also { out ->
    forEach { (k, v) -> out.put(k, v) }
}

/**
 * Writes the same six fields per annotation that toAnnotations reads.
 */
internal fun Map<String, List<Annotation>>.toAnnotationJson(): JSONObject = JSONObject().also { out ->
    forEach { (k, v) ->
        out.put(k, JSONArray().also { arr ->
            v.forEach {
                arr.put(JSONObject()
                    .put("chapter", it.chapter).put("paragraph", it.paragraph)
                    .put("page", it.page).put("color", it.color)
                    .put("text", it.text).put("note", it.note))
            }
        })
    }
}
