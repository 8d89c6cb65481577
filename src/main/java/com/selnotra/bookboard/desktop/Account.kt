/*
 * Turns BookBoard page markup and API bodies into account, token and shelf values, and moves
 * session cookies to and from JSON. accountFromPanel pulls labelled fields with regexes, falling
 * back to the navbar name and a Cloudflare-encoded e-mail. qrToken finds the login token, which
 * qrImage can draw as a QR bitmap. persistableCookies and restoreCookies apply the same
 * portal.example domain rule and seven-day default lifetime, so cookies saved by one are accepted
 * by the other. parseCloudShelves returns null for a rejected response and an empty list for a
 * response with no shelves.
 */
package com.selnotra.bookboard.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.net.HttpCookie
import org.json.JSONArray
import org.json.JSONObject

/** BookBoard account details read from the account panel. */
data class Account(
    val name: String,
    val email: String,
    val mobile: String = "",
    val status: String = "",
    val signedInAt: Long = 0L,
)

/**
 * The hex part must be 32 to 128 lowercase characters; find returns the first match only.
 */
private val tokenPattern = Regex("BBQR_[a-f0-9]{32,128}")

/** Extracts a BookBoard QR token from the page markup. */
fun qrToken(html: String): String? = tokenPattern.find(html)?.value

/** Reads account fields from the panel markup; never treats "Invalid Login" as a user. */
fun accountFromPanel(html: String): Account {
    // Either marker means the page is the login screen, so an all-empty account comes back instead
    // of scraped text.
    if ("Login With App" in html || "Invalid Login" in html) return Account("", "", "", "", 0L)
    val name = field(html, "Name").ifBlank { navbarName(html) }
    // The panel can hide the e-mail behind Cloudflare's data-cfemail obfuscation.
    val email = cloudflareEmail(html).ifBlank { field(html, "Email").takeIf { '@' in it }.orEmpty() }
    return Account(
        name = name.ifBlank { "BookBoard account" },
        email = email,
        mobile = field(html, "Mobile"),
        status = field(html, "Status"),
        signedInAt = 0L,
    )
}

/**
 * The label is inserted raw into the pattern, so labels must not hold regex metacharacters. It
 * captures up to 80 non-tag characters after "<strong>Label:</strong>" and an optional link tag,
 * and turns non-breaking spaces into plain ones.
 */
private fun field(html: String, label: String): String = Regex(
    """(?is)<strong>\s*$label:\s*</strong>\s*(?:<a\b[^>]*>)?\s*([^<]{1,80})""",
).find(html)?.groupValues?.get(1)?.replace('\u00a0', ' ')?.trim().orEmpty()

/**
 * Only a span whose text has at least one letter counts, so a number or symbol in a text-white
 * span is not taken as a name.
 */
private fun navbarName(html: String): String = Regex(
    """(?is)<span class="text-white[^"]*">\s*([^<]{2,80})\s*</span>""",
).find(html)?.groupValues?.get(1)?.trim()
    ?.takeIf { value -> value.any { it.isLetter() } }
    .orEmpty()

private fun cloudflareEmail(html: String): String {
    val hex = Regex("""data-cfemail="([0-9a-fA-F]+)"""").find(html)?.groupValues?.get(1)
        ?: return ""
    // At least four hex digits are needed for one key byte plus one data byte, and an odd length
    // would leave half a byte.
    if (hex.length < 4 || hex.length % 2 != 0) return ""
    val bytes = hex.chunked(2).map { it.toInt(16) }
    // Each later byte is XORed with the first to get a character; the result is dropped unless it
    // contains '@'.
    val key = bytes.first()
    return bytes.drop(1).map { (it xor key).toChar() }.joinToString("")
        .takeIf { '@' in it }.orEmpty()
}

/** Serializes only portal.example (and subdomain) cookies for persistence. */
fun persistableCookies(cookies: List<HttpCookie>): JSONArray {
    val out = JSONArray()
    cookies.forEach { cookie ->
        val domain = cookie.domain?.trim()?.trim('.')?.lowercase().orEmpty()
            .ifBlank { "portal.example" }
        // A cookie with no domain is treated as portal.example; any other host, such as
        // "other.example", is skipped.
        if (domain != "portal.example" && !domain.endsWith(".portal.example")) return@forEach
        if (cookie.name.isBlank() || cookie.value.isBlank()) return@forEach
        // A session cookie (maxAge -1) or zero is stored as 604800 seconds, which is 60*60*24*7,
        // or seven days.
        val maxAge = if (cookie.maxAge <= 0) 60 * 60 * 24 * 7L else cookie.maxAge
        out.put(JSONObject()
            .put("name", cookie.name)
            .put("value", cookie.value)
            .put("domain", ".$domain")
            .put("path", cookie.path?.ifBlank { "/" } ?: "/")
            .put("maxAge", maxAge)
            .put("secure", true))
    }
    return out
}

/** Rebuilds persisted cookies for BookBoard/subdomains only. */
fun restoreCookies(json: String): List<HttpCookie> {
    // Unparsable JSON restores no cookies rather than throwing.
    val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
    return buildList(array.length()) {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val name = item.optString("name")
            val value = item.optString("value")
            val domain = item.optString("domain").trim().lowercase()
            val clean = domain.trim('.')
            if (name.isBlank() || value.isBlank()) continue
            if (clean != "portal.example" && !clean.endsWith(".portal.example")) continue
            add(HttpCookie(name, value).apply {
                // A stored "portal.example" becomes ".portal.example", and a value that already
                // starts with a dot is kept.
                this.domain = if (domain.startsWith(".")) domain else ".$clean"
                path = item.optString("path").ifBlank { "/" }
                secure = true
                isHttpOnly = true
                // A missing or non-positive stored lifetime falls back to the same seven days used
                // when saving.
                val stored = item.optLong("maxAge", 60 * 60 * 24 * 7L)
                maxAge = if (stored <= 0) 60 * 60 * 24 * 7L else stored
            })
        }
    }
}

fun qrImage(text: String): BufferedImage {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 640)
    return BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).also { image ->
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Set modules get the first ARGB colour and unset ones white; the matrix is at
                // least 640 by 640.
                image.setRGB(x, y, if (matrix[x, y]) 0xff1e3a2a.toInt() else 0xffffffff.toInt())
            }
        }
    }
}

/** Parses only explicit cloud shelves (`status` top level, `data.shelves` non-null). */
fun parseCloudShelves(body: String): List<CloudBook>? {
    val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
    // A missing or false status rejects the whole body; a null or non-object data field just means
    // no shelves.
    if (!root.optBoolean("status")) return null
    if (root.isNull("data")) return emptyList()
    val data = root.optJSONObject("data") ?: return emptyList()
    val shelves = data.optJSONArray("shelves") ?: return emptyList()
    return buildList {
        for (index in 0 until shelves.length()) {
            val item = shelves.optJSONObject(index) ?: continue
            if (item.optBoolean("removed")) continue
            val status = item.optString("status").trim().uppercase()
            if (status != "WANT" && status != "READING" && status != "FINISHED") continue
            val id = item.optString("book").trim()
            // Only all-digit ids pass: "123" is kept, while "local:5" and "12a" are skipped.
            if (id.isEmpty() || id.startsWith("local:") || id.any { !it.isDigit() }) continue
            add(CloudBook(id, item.optString("title").trim().ifBlank { "Book $id" },
                item.optString("author").trim(), coverUrl(item.optString("cover")), status))
        }
    }
}
