// Stand-in for the sign-in portal (portal.example): QR sign-in codes, the phone's scan (the stub-only
// /stub/approve?token=...), the session cookie, the account panel and the cloud reading shelves.
package com.selnotra.bookboard.stubs

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The portal's pages over stubs/data/portal.json (the account and its shelves) and the store catalog. */
class PortalStub(private val data: File) : StubHost {
    /** Sessions outlive a restart of the stand-in, as the real portal's do: target/portal-sessions.txt. */
    private val sessionFile = File(data.absoluteFile.parentFile.parentFile, "target/portal-sessions.txt")

    /** Each sign-in code and when it was made. */
    private val tokens = ConcurrentHashMap<String, Long>()

    /** Codes a phone has approved. */
    private val approved = ConcurrentHashMap.newKeySet<String>()

    /** Session cookie values handed out by complete_qr_login.php. */
    private val sessions = ConcurrentHashMap.newKeySet<String>().apply { if (sessionFile.isFile) addAll(sessionFile.readLines()) }

    private val random = SecureRandom()

    override fun handle(request: StubRequest): StubResponse {
        val token = request.param("token").orEmpty()
        val signed = request.cookies["bbsession"].orEmpty() in sessions
        return when (request.path) {
            "/authors/login.php" -> loginPage()
            "/authors/check_qr_login.php" -> json(200, JSONObject().put("status", status(token)).toString())
            "/stub/approve" -> approve(token)
            "/authors/complete_qr_login.php" -> complete(token)
            "/authors/dashboard.php" -> if (signed) panel() else loginPage()
            "/authors/reading_sync.php" -> if (signed) shelves() else json(200, """{"status":false}""")
            else -> notFound()
        }
    }

    /** "invalid" for an unknown code, "expired" past its lifetime, then "approved" or "waiting". */
    private fun status(token: String): String {
        val made = tokens[token] ?: return "invalid"
        return when {
            System.currentTimeMillis() - made > LIFETIME -> "expired"
            token in approved -> "approved"
            else -> "waiting"
        }
    }

    /** The login page with a fresh code, as the app reads it with qrToken. */
    private fun loginPage(): StubResponse {
        val token = "BBQR_" + hex(16)
        tokens[token] = System.currentTimeMillis()
        return html(200, "<html><body><h1>Login With App</h1><p>Scan this code with the BookBoard app on your phone.</p>" +
            "<div id=\"qr\" data-token=\"$token\"></div></body></html>")
    }

    /** What a phone scan does: a waiting code becomes approved. */
    private fun approve(token: String): StubResponse {
        val status = status(token)
        if (status != "waiting") return json(409, JSONObject().put("status", status).toString())
        approved += token
        return json(200, """{"status":"approved"}""")
    }

    /** An approved code is spent for a session cookie and a redirect to the panel. */
    private fun complete(token: String): StubResponse {
        if (status(token) != "approved") return html(200, "<html><body><h1>Invalid Login</h1></body></html>")
        tokens.remove(token)
        approved.remove(token)
        val session = hex(24)
        sessions += session
        sessionFile.parentFile.mkdirs()
        sessionFile.appendText(session + "\n")
        // No Domain attribute: the cookie belongs to this host only.
        return StubResponse(302, ByteArray(0), "text/html", mapOf(
            "Location" to "dashboard.php",
            "Set-Cookie" to "bbsession=$session; Path=/; Secure; HttpOnly",
        ))
    }

    /** The account panel from portal.json's account. */
    private fun panel(): StubResponse {
        val account = portal().getJSONObject("account")
        val rows = listOf("Name" to "name", "Email" to "email", "Mobile" to "mobile", "Status" to "status")
            .joinToString("") { (label, key) -> "<p><strong>$label:</strong> ${account.optString(key)}</p>" }
        return html(200, "<html><body><h1>Account</h1><div class=\"panel\">$rows</div></body></html>")
    }

    /** portal.json's shelves, each book's title, author and cover taken from the store catalog. */
    private fun shelves(): StubResponse {
        val books = catalogBooks()
        val out = JSONArray()
        portal().getJSONArray("shelves").forEach { entry ->
            entry as JSONObject
            val id = entry.optString("book")
            // A shelf entry the catalog does not hold is left out.
            val book = books[id] ?: return@forEach
            // The store serves covers under /covers/ by the catalog's file name.
            out.put(JSONObject().put("book", id).put("title", book.optString("title"))
                .put("author", book.optString("author_name")).put("cover", "/covers/" + book.optString("cover"))
                .put("status", entry.optString("status")))
        }
        return json(200, JSONObject().put("status", true).put("data", JSONObject().put("shelves", out)).toString())
    }

    private fun portal() = JSONObject(File(data, "portal.json").readText())

    /** The store catalog's books by id. */
    private fun catalogBooks(): Map<String, JSONObject> {
        val books = JSONObject(File(data, "catalog.json").readText()).getJSONArray("books")
        return (0 until books.length()).map { books.getJSONObject(it) }.associateBy { it.optString("book_id") }
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        /** A sign-in code lives five minutes. */
        const val LIFETIME = 5 * 60_000L
    }
}
