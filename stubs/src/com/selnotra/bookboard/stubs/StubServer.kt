// Stand-in for every remote host the app talks to: one HTTPS server on this machine that hands each
// request to the stub for its Host header (stubs/hosts points the names here).
package com.selnotra.bookboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A request as a stub host sees it. */
class StubRequest(
    val host: String,
    val method: String,
    val path: String,
    val query: Map<String, List<String>>,
    val body: String,
    val cookies: Map<String, String>,
) {
    /** The first value of a query parameter, or null. */
    fun param(name: String): String? = query[name]?.firstOrNull()
}

/** What a stub host answers. */
class StubResponse(
    val code: Int,
    val body: ByteArray,
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

/** A JSON answer. */
fun json(code: Int, text: String) = StubResponse(code, text.toByteArray(), "application/json")

/** An HTML answer. */
fun html(code: Int, text: String) = StubResponse(code, text.toByteArray(), "text/html; charset=utf-8")

/** The answer for an unknown host or path. */
fun notFound() = StubResponse(404, "Not found".toByteArray(), "text/plain")

/** One stand-in host. */
fun interface StubHost {
    /** Answers one request. */
    fun handle(request: StubRequest): StubResponse
}

/** Starts one HTTPS server on [port] over [data] (stubs/data), dispatching on the Host header. */
fun startStubServer(port: Int = 443, data: File = File("stubs/data"), release: String? = null): HttpsServer {
    val store = StoreStub(data)
    val hosts = mapOf(
        "store-api.example" to store,
        "catalog-api.example" to store,
        "www.gutenberg.org" to GutenbergStub(data),
        "archive.org" to ArchiveStub(data),
        "api.dictionaryapi.dev" to DictionaryStub(data),
        "portal.example" to PortalStub(data),
        "downloads.example" to UpdateStub(data, release),
    )
    // The key sits beside the data folder: stubs/stub-key.p12.
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.httpsConfigurator = HttpsConfigurator(tls(File(data.absoluteFile.parentFile, "stub-key.p12")))
    // Daemon threads, so a test that forgets to stop the server still ends.
    server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    server.createContext("/") { exchange -> exchange.use { answer(it, hosts) } }
    server.start()
    return server
}

/** Reads the request, asks its host's stub and writes the answer; a stub failure is a 500. */
private fun answer(exchange: HttpExchange, hosts: Map<String, StubHost>) {
    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val request = StubRequest(
        host,
        exchange.requestMethod,
        exchange.requestURI.path,
        parseQuery(exchange.requestURI.rawQuery),
        exchange.requestBody.readBytes().toString(Charsets.UTF_8),
        parseCookies(exchange.requestHeaders["Cookie"].orEmpty()),
    )
    val response = runCatching { hosts[host]?.handle(request) ?: notFound() }
        .getOrElse { StubResponse(500, (it.message ?: it.toString()).toByteArray(), "text/plain") }
    exchange.responseHeaders.add("Content-Type", response.type)
    response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
    // -1 tells the server there is no body; HEAD answers carry none either.
    val empty = response.body.isEmpty() || request.method == "HEAD"
    exchange.sendResponseHeaders(response.code, if (empty) -1 else response.body.size.toLong())
    if (!empty) exchange.responseBody.write(response.body)
}

/** Splits a raw query string into URL-decoded values; repeated keys keep every value in order. */
fun parseQuery(raw: String?): Map<String, List<String>> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        .groupBy({ it.first }, { it.second })

/** Reads the Cookie headers into name and value pairs; RFC 2965 quotes and `$` attributes are dropped. */
private fun parseCookies(headers: List<String>): Map<String, String> =
    headers.flatMap { it.split(';', ',') }.filter { '=' in it && !it.trim().startsWith("$") }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim().removeSurrounding("\"") }

private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

/** TLS from the stub key (password "bookboard"). */
private fun tls(key: File): SSLContext {
    val password = "bookboard".toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply { key.inputStream().use { load(it, password) } }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
}

/** `--release 1.0.2` publishes a newer release, `--data DIR` and `--port N` move the data and the port. */
fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    startStubServer(option("--port")?.toInt() ?: 443, File(option("--data") ?: "stubs/data"), option("--release"))
    println("stub server ready")
}
