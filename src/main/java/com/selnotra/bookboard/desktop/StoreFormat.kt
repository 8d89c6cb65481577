/*
 * Converts the app's saved state between a Saved value and indented JSON text. read gives each key
 * a fallback, so a missing key takes its default instead of failing. Malformed JSON, or a progress
 * or meta entry that is not an object, still throws from org.json. Both directions clamp fontSize
 * to 14..36 and store a null folder as an empty string, which reads back as null.
 */
package com.selnotra.bookboard.desktop

import org.json.JSONArray
import org.json.JSONObject

object StoreFormat {
    fun read(text: String): Saved {
        // Blank or empty text, such as a file not yet written, yields the default Saved without
        // parsing.
        if (text.isBlank()) return Saved()
        val json = JSONObject(text)
        val hidden = json.optJSONArray("hidden").toStringSet()
        val progress = linkedMapOf<String, Progress>().also { out ->
            val table = json.optJSONObject("progress") ?: JSONObject()
            // getJSONObject throws if an entry is not an object, so one bad progress entry fails
            // the whole read.
            table.keys().forEach { path -> out[path] = table.getJSONObject(path).toProgress() }
        }
        val meta = linkedMapOf<String, CachedMeta>().also { out ->
            val table = json.optJSONObject("meta") ?: JSONObject()
            table.keys().forEach { path ->
                val item = table.getJSONObject(path)
                // Absent fields read as empty strings, 0 and false rather than failing.
                out[path] = CachedMeta(item.optString("title"), item.optString("author"), item.optLong("mtime"), item.optBoolean("edited"))
            }
        }
        // An empty folder string reads back as null. fontSize defaults to 18 and is clamped, so 40
        // loads as 36 and 10 as 14. customBg and customInk fall back to their defaults when the
        // key is missing or present but blank.
        return Saved(
            folder = json.optString("folder").takeIf { it.isNotBlank() },
            imports = json.optJSONArray("imports").toStringSet().toList(),
            night = json.optBoolean("night"),
            fontSize = json.optInt("fontSize", 18).coerceIn(14, 36),
            hidden = hidden,
            progress = progress,
            meta = meta,
            pageTheme = json.optString("pageTheme", "PAPER"),
            pageFont = json.optString("pageFont", "SERIF"),
            pageWidth = json.optString("pageWidth", "COMFORT"),
            pageLeading = json.optString("pageLeading", "EASY"),
            origins = linkedMapOf<String, String>().also { out ->
                val table = json.optJSONObject("origins") ?: JSONObject()
                // Entries with a blank origin are dropped, so they do not survive a write and
                // read.
                table.keys().forEach { path -> val origin = table.optString(path); if (origin.isNotBlank()) out[path] = origin }
            },
            favorites = json.optJSONArray("favorites").toStringSet(),
            finished = json.optJSONArray("finished").toStringSet(),
            collections = json.optJSONObject("collections").toStringLists(),
            tags = json.optJSONObject("tags").toStringLists(),
            annotations = json.optJSONObject("annotations").toAnnotations(),
            addedAt = json.optJSONObject("addedAt").toLongMap(),
            minutesByDay = json.optJSONObject("minutesByDay").toIntMap(),
            shelfView = json.optString("shelfView", "GRID"),
            shelfSort = json.optString("shelfSort", "RECENT"),
            textAlign = json.optString("textAlign", "JUSTIFY"),
            fontWeight = json.optString("fontWeight", "REGULAR"),
            readLayout = json.optString("readLayout", "SCROLL"),
            paragraphGap = json.optString("paragraphGap", "NORMAL"),
            customBg = json.optString("customBg", "F8F6EF").ifBlank { "F8F6EF" },
            customInk = json.optString("customInk", "252B27").ifBlank { "252B27" },
            pdfFit = json.optString("pdfFit", "CUSTOM"),
            pdfSpread = json.optBoolean("pdfSpread"),
        )
    }

    /**
     * Every field is written, defaults included, and toString(2) indents the output by two spaces.
     */
    fun write(saved: Saved): String = JSONObject().apply {
        // A null folder becomes an empty string, which read turns back into null.
        put("folder", saved.folder ?: "")
        put("imports", JSONArray(saved.imports))
        put("night", saved.night)
        // Clamped again so an out-of-range value held in memory never reaches disk.
        put("fontSize", saved.fontSize.coerceIn(14, 36))
        put("pageTheme", saved.pageTheme)
        put("pageFont", saved.pageFont)
        put("pageWidth", saved.pageWidth)
        put("pageLeading", saved.pageLeading)
        put("origins", JSONObject().also { json -> saved.origins.forEach { (path, origin) -> json.put(path, origin) } })
        put("favorites", JSONArray(saved.favorites.toList()))
        put("finished", JSONArray(saved.finished.toList()))
        put("collections", saved.collections.toJsonArrays())
        put("tags", saved.tags.toJsonArrays())
        put("annotations", saved.annotations.toAnnotationJson())
        put("addedAt", saved.addedAt.toLongJson())
        put("minutesByDay", saved.minutesByDay.toIntJson())
        put("shelfView", saved.shelfView)
        put("shelfSort", saved.shelfSort)
        put("textAlign", saved.textAlign)
        put("fontWeight", saved.fontWeight)
        put("readLayout", saved.readLayout)
        put("paragraphGap", saved.paragraphGap)
        put("customBg", saved.customBg)
        put("customInk", saved.customInk)
        put("pdfFit", saved.pdfFit)
        put("pdfSpread", saved.pdfSpread)
        put("hidden", JSONArray(saved.hidden.toList()))
        put("progress", JSONObject().also { json -> saved.progress.forEach { (path, progress) -> json.put(path, progress.toJson()) } })
        put("meta", JSONObject().also { json ->
            saved.meta.forEach { (path, meta) ->
                json.put(path, JSONObject().put("title", meta.title).put("author", meta.author).put("mtime", meta.mtime).put("edited", meta.edited))
            }
        })
    }.toString(2)
}
