// Stand-in for the Free Dictionary API (api.dictionaryapi.dev): /api/v2/entries/en/<word> answers the
// word's meanings from stubs/data/dictionary.json in that API's JSON shape, and a 404 JSON for an unknown word.
package com.selnotra.bookboard.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Serves the words in [data]/dictionary.json. */
class DictionaryStub(data: File) : StubHost {
    private val words = JSONObject(File(data, "dictionary.json").readText())

    override fun handle(request: StubRequest): StubResponse {
        if (!request.path.startsWith("/api/v2/entries/en/")) return notFound()
        val word = request.path.removePrefix("/api/v2/entries/en/").trim().lowercase()
        // Each meaning is stored as [part of speech, definition, …].
        val meanings = words.optJSONArray(word) ?: return json(404, JSONObject().put("title", "No Definitions Found")
            .put("message", "No definitions were found for this word.").put("resolution", "Try another spelling.").toString())
        val shaped = (0 until meanings.length()).map(meanings::getJSONArray).map { meaning ->
            val definitions = (1 until meaning.length()).map { JSONObject().put("definition", meaning.getString(it)) }
            JSONObject().put("partOfSpeech", meaning.getString(0)).put("definitions", JSONArray(definitions))
        }
        // Each entry holds only word and meanings with bare definitions; the real API also gives
        // phonetics, sourceUrls and license.
        return json(200, JSONArray().put(JSONObject().put("word", word).put("meanings", JSONArray(shaped))).toString())
    }
}
