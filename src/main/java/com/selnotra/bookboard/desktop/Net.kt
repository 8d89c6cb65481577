package com.selnotra.bookboard.desktop

import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** The store's address: book details are posted here and store paths resolve against it. */
internal const val STORE_API = "https://store-api.example"

/** Sent with every request, as the update check does. */
private const val USER_AGENT = "BookBoard/1.0 (Desktop; +https://homepage.example)"

/** Text answers larger than this are refused. */
private const val MAX_TEXT = 8_000_000

/** Hosts that may serve book files and covers. */
private val fileHosts = setOf("store-api.example", "www.gutenberg.org", "archive.org")

/** The hosts each kind of request may reach. */
private val allowedHosts = mapOf(
    NetKind.SEARCH to fileHosts + "catalog-api.example",
    NetKind.FILE to fileHosts,
    NetKind.COVER to fileHosts,
    NetKind.DICTIONARY to setOf("api.dictionaryapi.dev"),
)

/**
 * Redirects are never followed by the client, so openStream can check every hop.
 */
private val http: HttpClient = HttpClient.newBuilder()
    .followRedirects(HttpClient.Redirect.NEVER)
    .connectTimeout(Duration.ofSeconds(15))
    .build()

/** Whether [url] may be fetched for [kind]: https, no user info, and a host on that kind's list. */
internal fun httpsAllowed(url: String, kind: NetKind): Boolean {
    val uri = runCatching { URI.create(url) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) && uri.rawUserInfo == null &&
        uri.host?.lowercase() in allowedHosts.getValue(kind)
}

/** GETs a text body; a non-2xx answer throws with a short message. */
internal fun get(url: String): String {
    check(httpsAllowed(url, NetKind.SEARCH)) { "Blocked address." }
    return sendText(HttpRequest.newBuilder(URI.create(url)).GET())
}

/** [base] with [params] URL-encoded as its query, in order. */
internal fun queryUrl(base: String, params: Map<String, String>): String {
    if (params.isEmpty()) return base
    val query = params.entries.joinToString("&") {
        URLEncoder.encode(it.key, Charsets.UTF_8) + "=" + URLEncoder.encode(it.value, Charsets.UTF_8)
    }
    return base + (if ('?' in base) "&" else "?") + query
}

/** The hidden-author list's name for [get]. */
internal fun catalogGet(url: String): String = get(url)

/** The hidden-author list's name for [queryUrl]. */
internal fun catalogQuery(base: String, params: Map<String, String>): String = queryUrl(base, params)

/** POSTs a JSON body to the store's book-detail endpoint. */
internal fun postDetail(body: String): String {
    val url = "$STORE_API/api/book-detail"
    check(httpsAllowed(url, NetKind.SEARCH)) { "Blocked address." }
    return sendText(HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body)))
}

/** POSTs a form body to [url]. */
internal fun postForm(url: String, body: String): String {
    check(httpsAllowed(url, NetKind.SEARCH)) { "Blocked address." }
    return sendText(HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body)))
}

/** Opens a streamed GET of [url], following at most a few redirects, each hop checked. */
internal fun openStream(url: String, kind: NetKind, timeout: Duration): HttpResponse<InputStream> {
    var current = url
    // Four requests allow three redirects; the fourth redirect ends in "Too many redirects."
    repeat(4) {
        check(httpsAllowed(current, kind)) { "Blocked address." }
        val uri = URI.create(current)
        val request = HttpRequest.newBuilder(uri).timeout(timeout).header("User-Agent", USER_AGENT).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
        if (response.statusCode() !in 300..399) return response
        response.body().close()
        val location = response.headers().firstValue("location").orElse(null)
        check(!location.isNullOrBlank()) { "Redirect without a location." }
        // A relative Location resolves against this hop; the next pass checks the result.
        current = uri.resolve(location).toString()
    }
    error("Too many redirects.")
}

/** GETs a dictionary entry. */
internal fun dictionaryGet(url: String): String {
    check(httpsAllowed(url, NetKind.DICTIONARY)) { "Blocked address." }
    return sendText(HttpRequest.newBuilder(URI.create(url)).GET())
}

/** A cover image's bytes; null on any failure or when the bytes are not an image. */
internal fun fetchCover(url: String): ByteArray? = runCatching {
    val response = openStream(url, NetKind.COVER, Duration.ofSeconds(30))
    // One byte past the image cap is read so an oversized cover fails isImage.
    val bytes = response.body().use { it.readNBytes(2_000_001) }
    bytes.takeIf { response.statusCode() in 200..299 && Covers.isImage(it) }
}.getOrNull()

/** Sends [builder]'s request and reads its UTF-8 body, refusing non-2xx answers and huge bodies. */
private fun sendText(builder: HttpRequest.Builder): String {
    val request = builder.timeout(Duration.ofSeconds(30)).header("User-Agent", USER_AGENT).build()
    val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
    response.body().use { body ->
        check(response.statusCode() in 200..299) { "Request failed (HTTP ${response.statusCode()})." }
        val bytes = body.readNBytes(MAX_TEXT + 1)
        check(bytes.size <= MAX_TEXT) { "The answer was too large." }
        return String(bytes, Charsets.UTF_8)
    }
}
