// Stand-in for the Internet Archive (archive.org): advancedsearch.php (q, rows, page, fl[], sort[],
// output=json; the title/creator words, the licenseurl and the year range in q are honoured),
// /metadata/<id>, /download/<id>/<file> and /services/img/<id> covers, read from stubs/data/archive.json,
// books/ and covers/.
package com.selnotra.bookboard.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Serves the Archive items in [data]. */
class ArchiveStub(private val data: File) : StubHost {
    private val items = objects(JSONArray(File(data, "archive.json").readText()))

    override fun handle(request: StubRequest): StubResponse {
        if (request.path == "/advancedsearch.php") return search(request)
        val match = Regex("/(metadata|download|services/img)/([^/]+)(?:/([^/]+))?").matchEntire(request.path) ?: return notFound()
        val (kind, id, name) = match.destructured
        // An unknown identifier gives 404 for every kind; archive.org's own /metadata/<id> answers
        // an unknown item with an empty JSON object instead.
        val item = items.find { it.getString("identifier") == id } ?: return notFound()
        return when {
            kind == "metadata" && name.isEmpty() -> json(200, metadata(item).toString())
            kind == "download" && name.isNotEmpty() -> itemFile(item, name)
            kind == "services/img" && name.isEmpty() -> dataFile(File(data, "covers"), item.optString("cover", "archive.png"))
            else -> notFound()
        }
    }

    /** Items matching q's words, licence and years, sorted by downloads when asked, one page of `rows`. */
    private fun search(request: StubRequest): StubResponse {
        val q = request.param("q").orEmpty()
        // The words sit in the title:(…) group; the creator:(…) group repeats them.
        val text = Regex("title:\\(([^)]*)\\)").find(q)?.groupValues?.get(1).orEmpty()
        val licence = Regex("licenseurl:\\*([^*]+)\\*").find(q)?.groupValues?.get(1)
        val years = Regex("year:\\[(\\d+) TO (\\d+)]").find(q)?.let { it.groupValues[1].toInt()..it.groupValues[2].toInt() }
        var found = items.filter { item ->
            (matches(text, item.getString("title")) || matches(text, creators(item))) &&
                (licence == null || licence in item.getString("licenseurl")) &&
                (years == null || item.getString("year").toInt() in years)
        }
        if (request.query["sort[]"].orEmpty().contains("downloads desc")) found = found.sortedByDescending { it.getInt("downloads") }
        val rows = request.param("rows")?.toIntOrNull() ?: 50
        val page = (request.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // fl[] names the fields each doc carries; without it every field is given.
        val fields = request.query["fl[]"]?.toTypedArray()
        val docs = found.drop((page - 1) * rows).take(rows).map { if (fields == null) it else JSONObject(it, *fields) }
        val response = JSONObject().put("numFound", found.size).put("start", (page - 1) * rows).put("docs", JSONArray(docs))
        val header = JSONObject().put("status", 0).put("params", JSONObject().put("query", q).put("rows", rows))
        return json(200, JSONObject().put("responseHeader", header).put("response", response).toString())
    }

    /** The item's metadata and its files: `<id>.epub` and `<id>.pdf` where it has them. */
    private fun metadata(item: JSONObject): JSONObject {
        val id = item.getString("identifier")
        val files = JSONArray().put(JSONObject().put("name", "${id}_meta.xml").put("format", "Metadata"))
        for ((key, format) in listOf("epub" to "EPUB", "pdf" to "Text PDF")) {
            val local = item.optString(key).takeIf { it.isNotEmpty() } ?: continue
            files.put(JSONObject().put("name", "$id.$key").put("format", format)
                .put("size", File(data, "books/$local").length().toString()))
        }
        // Only these six fields and mediatype are given, and each file has just name, format and
        // size; archive.org's own answer holds many more, such as server and dir.
        val meta = JSONObject(item, *arrayOf("identifier", "title", "creator", "year", "language", "licenseurl"))
        return JSONObject().put("metadata", meta.put("mediatype", "texts")).put("files", files)
    }

    /** The item's `<id>.epub` or `<id>.pdf`. */
    private fun itemFile(item: JSONObject, name: String): StubResponse {
        val key = name.removePrefix(item.getString("identifier") + ".")
        val local = item.optString(key).takeIf { key in setOf("epub", "pdf") && it.isNotEmpty() } ?: return notFound()
        return dataFile(File(data, "books"), local)
    }

    /** The item's creators as one line. */
    private fun creators(item: JSONObject): String = item.optJSONArray("creator")?.toList()?.joinToString(" ") ?: item.getString("creator")
}
