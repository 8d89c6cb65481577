/*
 * Runs a QR-code sign-in against the portal over HTTPS and keeps the session cookies, account
 * details and synced shelves as files under a root directory. A caller first calls start to get a
 * token, then calls poll with it until the status is ready, then calls finish to complete sign-in
 * and persist the session. Later, stillSignedIn and libraryShelves reload the saved cookies into
 * the shared in-memory cookie store and fetch pages again, while clear wipes both the store and
 * the files. Every request goes through get, which rejects any URL outside a fixed set of paths.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

/**
 * root is the directory holding the session, account and shelf files, and each instance keeps its
 * own cookie store.
 */
class QrLogin(private val root: File) {
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    /**
     * Redirects are not followed automatically, so every hop passes through the allowed check in
     * get, and finish follows at most one redirect by hand.
     */
    private val http = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .cookieHandler(cookies)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    fun loadSavedCookies() {
        val file = cookieFile()
        // A missing file or one over 8,000 bytes is ignored, which leaves the store as it was.
        if (!file.isFile || file.length() > 8_000) return
        restoreCookies(file.readText()).forEach { cookie ->
            cookies.cookieStore.add(URI.create("https://portal.example"), cookie)
        }
    }

    fun start(): String {
        val page = get("https://portal.example/authors/login.php")
        if (page.code !in 200..299) error("Sign-in could not start.")
        return qrToken(page.body) ?: error("Sign-in code was not available.")
    }

    fun poll(token: String): String {
        // The token is checked with qrToken before any request is sent, and a null result answers
        // "invalid" at once.
        val clean = qrToken(token) ?: return "invalid"
        val page = get("https://portal.example/authors/check_qr_login.php?token=$clean")
        if (page.code !in 200..299) return "error"
        // A non-JSON body and a missing or blank status both become "error", so callers see
        // "invalid", "error" or the server's own status string.
        return runCatching { JSONObject(page.body).optString("status") }.getOrNull()
            .orEmpty().ifBlank { "error" }
    }

    fun finish(token: String): Account? {
        val clean = qrToken(token) ?: return null
        var page = get("https://portal.example/authors/complete_qr_login.php?token=$clean")
        if (page.body.contains("Invalid Login")) return null
        // The Location value was already made absolute in get, and the target must still pass
        // allowed or get throws.
        page.location?.takeIf { page.code in 300..399 }?.let { page = get(it) }
        if (page.code !in 200..299 || page.body.contains("Invalid Login")) return null
        val panel = get("https://portal.example/authors/dashboard.php")
        // If the dashboard is not 2xx, the account is read from the completion page instead, and
        // signedInAt is stamped with the current time.
        val account = accountFromPanel(if (panel.code in 200..299) panel.body else page.body)
            .copy(signedInAt = System.currentTimeMillis())
        if (account.name.isBlank()) return null
        // Cookies and account are saved only after a non-blank name proves the sign-in worked.
        saveCookies()
        writeAccount(account)
        return account
    }

    fun stillSignedIn(): Account? {
        val saved = readAccount() ?: return null
        // Keeping the first sign-in time means refreshes never reset the one-week age that
        // readAccount checks.
        val original = saved.signedInAt
        loadSavedCookies()
        if (cookies.cookieStore.cookies.isEmpty()) return null
        val page = get("https://portal.example/authors/dashboard.php")
        if (page.code !in 200..299) return null
        val account = accountFromPanel(page.body).copy(signedInAt = original)
        if (account.name.isBlank()) return null
        writeAccount(account)
        return account
    }

    fun clear() {
        cookies.cookieStore.removeAll()
        cookieFile().delete()
        accountFile().delete()
        shelfFile().delete()
    }

    fun libraryShelves(): List<CloudBook>? {
        loadSavedCookies()
        // Network exceptions give null, and the shelf file is rewritten only after a successful
        // parse, so savedShelves still returns the last good copy.
        val page = runCatching { get("https://portal.example/authors/reading_sync.php") }.getOrNull() ?: return null
        if (page.code !in 200..299) return null
        val shelves = parseCloudShelves(page.body) ?: return null
        writeShelves(shelves)
        return shelves
    }

    fun savedShelves(): List<CloudBook> {
        val file = shelfFile()
        if (!file.isFile) return emptyList()
        // An unreadable or unparsable file gives an empty list rather than an error.
        return runCatching { parseCloudShelves(file.readText()) }.getOrNull().orEmpty()
    }

    private fun get(url: String): Page {
        val uri = URI.create(url)
        if (!allowed(uri)) error("Blocked address.")
        val request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(20))
            .header(
                "User-Agent",
                "BookBoard/1.0 (Desktop; +https://portal-info.example)",
            )
            .GET()
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // The body is capped at 200,000 characters, and a relative Location is resolved against
        // the request URI.
        return Page(
            response.statusCode(),
            response.body().take(200_000),
            response.headers().firstValue("location").orElse(null)?.let { uri.resolve(it).toString() },
        )
    }

    // Only https requests to the known sign-in pages, with no token or a well-formed one, are permitted.
    private fun allowed(uri: URI): Boolean =
        uri.scheme.equals("https", true) &&
            uri.host.equals("portal.example", true) &&
            uri.path in setOf(
                "/authors/login.php",
                "/authors/check_qr_login.php",
                "/authors/complete_qr_login.php",
                "/authors/dashboard.php",
                "/authors/reading_sync.php",
            ) &&
            uri.query?.substringAfter("token=", "")?.substringBefore("&").orEmpty()
                .let { it.isEmpty() || qrToken(it) == it }

    private fun saveCookies() {
        val array = persistableCookies(cookies.cookieStore.cookies)
        val file = cookieFile()
        file.parentFile?.mkdirs()
        // The data is written to a temporary file and then renamed over the target; if the rename
        // fails, the contents are copied across and the temporary file is removed.
        val temp = File("${file.path}.tmp")
        temp.writeText(array.toString())
        if (!temp.renameTo(file)) {
            file.writeText(temp.readText())
            temp.delete()
        }
        ownerOnly(file)
    }

    private fun writeAccount(account: Account) {
        val file = accountFile()
        file.parentFile?.mkdirs()
        file.writeText(
            JSONObject()
                .put("name", account.name)
                .put("email", account.email)
                .put("mobile", account.mobile)
                .put("status", account.status)
                .put("signedInAt", account.signedInAt)
                .toString(),
        )
        ownerOnly(file)
    }

    fun readAccount(): Account? {
        val file = accountFile()
        if (!file.isFile) return null
        val json =
            runCatching { JSONObject(file.readText()) }.getOrNull()
                ?: return null
        val name = json.optString("name").takeIf(String::isNotBlank) ?: return null
        // The time comes from the stored signedInAt, then the file's modification time, then now;
        // for example, with no stored field and a file modified 3 days ago, savedAt is 3 days ago
        // and the account is kept.
        val savedAt =
            json.optLong("signedInAt", 0L).takeIf { it > 0L }
                ?: file.lastModified().takeIf { it > 0L }
                ?: System.currentTimeMillis()
        // Sessions older than a week are discarded.
        if (System.currentTimeMillis() - savedAt >= 7L * 24L * 60L * 60L * 1000L) {
            // An expired session removes the cookie, account and shelf files, not only the
            // account.
            clear()
            return null
        }
        val account =
            Account(
                name,
                json.optString("email"),
                json.optString("mobile"),
                json.optString("status"),
                savedAt,
            )
        // An account file without signedInAt is rewritten with the derived time, so later reads
        // use the same value.
        if (json.optLong("signedInAt", 0L) <= 0L) writeAccount(account)
        return account
    }

    private fun writeShelves(shelves: List<CloudBook>) {
        val books = JSONArray()
        shelves.forEach { shelf ->
            books.put(
                JSONObject()
                    .put("book", shelf.id)
                    .put("title", shelf.title)
                    .put("author", shelf.author)
                    .put("cover", shelf.coverUrl.orEmpty())
                    .put("status", shelf.status),
            )
        }
        val file = shelfFile()
        file.parentFile?.mkdirs()
        // The file is read back by parseCloudShelves in savedShelves, the same parser used for the
        // server body.
        val payload =
            JSONObject()
                .put("status", true)
                .put("data", JSONObject().put("shelves", books))
                .toString()
        val temp = File("${file.path}.tmp")
        temp.writeText(payload)
        if (!temp.renameTo(file)) {
            file.writeText(temp.readText())
            temp.delete()
        }
        ownerOnly(file)
    }

    private fun cookieFile(): File = File(root, "session")

    private fun accountFile(): File = File(root, "account.json")

    private fun shelfFile(): File = File(root, "library-sync.json")

    private fun ownerOnly(file: File) {
        // If POSIX permissions cannot be set, the error is ignored and the file keeps its default
        // permissions.
        runCatching { Files.setPosixFilePermissions(file.toPath(), setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)) }
    }
}
