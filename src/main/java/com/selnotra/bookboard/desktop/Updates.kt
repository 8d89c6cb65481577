/*
 * Keeps the desktop app up to date in steps a caller runs in order: check fetches and parses the
 * release manifest into an UpdateCheck, install downloads, verifies and unpacks a Required release
 * into a staging folder and returns its launcher, and handoff writes and starts a relaunch script
 * for that launcher. The release address is tested against releaseUrlAllowed when the manifest is
 * parsed, again in install, and on each redirect hop. Failures are raised as exceptions from error
 * and check; check converts fetch and parse failures into Unreachable.
 */
package com.selnotra.bookboard.desktop

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipInputStream
import org.json.JSONObject

/** The desktop self-updater: check the release manifest, download the
 * build for this platform, verify its SHA-256, unpack it and hand over to
 * the new launcher. Downloads are only taken from the allow-listed release
 * address over https, and checksum mismatches and oversized files are
 * rejected.
 */
object Updates {
    /**
     * Redirects are turned off so that fetchManifest treats any 3xx as a failed status and
     * download can test each hop itself. The 15 seconds cover only connecting; each request sets
     * its own timeout.
     */
    private val http: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    /**
     * Any fetch or parse exception becomes Unreachable, including a manifest with no entry for
     * this OS or with a bad URL or checksum. A null release (version not newer than 1.0.1) becomes
     * Current.
     */
    fun check(): UpdateCheck {
        val raw = try {
            fetchManifest()
        } catch (_: Exception) {
            return UpdateCheck.Unreachable
        }
        val release = try {
            parseManifest(raw, desktopOs())
        } catch (_: Exception) {
            return UpdateCheck.Unreachable
        }
        return if (release == null) UpdateCheck.Current else UpdateCheck.Required(release)
    }

    /** Download, verify, and unpack one release. Returns the launcher to run. */
    fun install(root: File, release: RemoteRelease, onProgress: (Long, Long) -> Unit): File {
        // The URL and checksum are checked again because install accepts any RemoteRelease, not
        // only one built by parseManifest.
        if (!releaseUrlAllowed(release.url)) error("This update address is not allowed.")
        if (!release.sha256.matches(Regex("""[0-9a-fA-F]{64}"""))) error("This update has no checksum.")

        val stagingRoot = File(root, "updates").also { it.mkdirs() }
        val archive = File(stagingRoot, "${release.version}.zip")
        // The body is written to a .part file, so the .zip name only appears once the checksum has
        // matched.
        val partial = File(stagingRoot, "${release.version}.zip.part")

        download(release.url, partial, onProgress)
        val actual = sha256(partial)
        // Case is ignored because sha256 returns lowercase hex, while a caller-built release may
        // use uppercase.
        if (!actual.equals(release.sha256, ignoreCase = true)) {
            partial.delete()
            error("The download did not match BookBoard's checksum.")
        }
        // How renameTo handles an existing target depends on the platform, so an old archive of
        // the same version is removed first.
        if (archive.exists()) archive.delete()
        check(partial.renameTo(archive)) { "The update could not be saved." }

        val staging = File(stagingRoot, "app-${release.version}")
        // A folder left from an earlier attempt at this version is cleared so its files cannot mix
        // with the new ones.
        if (staging.exists()) staging.deleteRecursively()
        unpack(archive, staging)
        if (desktopOs() == "mac") {
            // Clear extended attributes (such as quarantine) on the unpacked app; failures are ignored.
            runCatching {
                ProcessBuilder("xattr", "-cr", staging.absolutePath)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor()
            }
        }
        return findLauncher(staging) ?: error("This update did not include the app.")
    }

    /** Launch the new build through a small detached script that first
     * waits (briefly) for this process to be gone, then starts the new
     * launcher. */
    fun handoff(launcher: File) {
        // Files written by unpack do not get their archive permissions, so the execute bit is set
        // here.
        launcher.setExecutable(true)
        // The script is kept in a fixed per-user folder, so each handoff overwrites the previous
        // script.
        val stateDir = File(System.getProperty("user.home"), ".bookboard-desktop").apply { mkdirs() }
        val windows = desktopOs() == "windows"
        val script = File(stateDir, if (windows) "relaunch.cmd" else "relaunch.sh")
        val command = launchCommand(launcher)
        // The bash version polls up to 25 times, 0.3 seconds apart (about 7.5 seconds), for a
        // process whose command line names MainKt. It stops early once pgrep finds none, and it
        // starts the new launcher either way.
        script.writeText(
            if (windows) {
                // Windows has no bash or pgrep: cmd waits about three seconds (ping, as timeout
                // refuses a redirected input) for this process to be gone.
                "@echo off\r\nping -n 4 127.0.0.1 >nul\r\n$command\r\n"
            } else {
                "#!/bin/bash\n" +
                    "for i in $(seq 1 25); do pgrep -f com.selnotra.bookboard.desktop.MainKt >/dev/null 2>&1 || break; sleep 0.3; done\n" +
                    "$command\n"
            },
        )
        script.setExecutable(true)
        // The script runs through its interpreter, not its executable bit. The process is not
        // waited on, so this call returns while the script is still waiting.
        ProcessBuilder(if (windows) listOf("cmd", "/c", script.absolutePath) else listOf("/bin/bash", script.absolutePath))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    /**
     * Parts are compared as numbers, and the shorter version is padded with zeros. newer("1.2",
     * "1.2.0") is false because every part ties, and newer("1.9", "1.10") is true because 10 > 9.
     * If either string is malformed, the result is false.
     */
    fun newer(local: String, remote: String): Boolean {
        val current = numbers(local) ?: return false
        val candidate = numbers(remote) ?: return false
        val size = maxOf(current.size, candidate.size)
        for (part in 0 until size) {
            val was = current.getOrElse(part) { 0 }
            val now = candidate.getOrElse(part) { 0 }
            if (was != now) return now > was
        }
        return false
    }

    fun parseManifest(json: String, os: String): RemoteRelease? {
        val root = JSONObject(json)
        val version = root.optString("version").trim()
        // The installed version is fixed at 1.0.1. A missing, malformed or not-newer version
        // returns null, so a manifest without a version reads as current.
        if (!newer("1.0.1", version)) return null
        check(numbers(version) != null) { "This update version is not valid." }
        // Each platform has its own object, keyed by desktopOs's result: mac, windows or linux.
        val platform = root.optJSONObject(os) ?: error("This update is not published for this computer.")
        val url = platform.optString("url").trim()
        val sha = platform.optString("sha256").trim()
        if (!releaseUrlAllowed(url) || !sha.matches(Regex("""[0-9a-fA-F]{64}"""))) {
            error("This update is not a BookBoard download.")
        }
        // Notes are cut to 400 characters, and the checksum is stored in lowercase to match
        // sha256's output.
        return RemoteRelease(
            version,
            root.optString("notes").trim().take(400),
            url,
            sha.lowercase(),
        )
    }

    // Only https on the release host, under /desktop/, ending in .zip,
    // with no credentials, query, fragment or `..` in the path.
    fun releaseUrlAllowed(url: String): Boolean {
        // URI.create throws on malformed input, and that becomes false. The host must match
        // exactly, and a URI without a host gives null, which never matches.
        val uri = runCatching { URI.create(url) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host == "downloads.example" &&
            uri.userInfo.isNullOrBlank() &&
            uri.query == null &&
            uri.fragment == null &&
            uri.path.startsWith("/desktop/") &&
            uri.path.endsWith(".zip") &&
            !uri.path.contains("..")
    }

    /** Strict unpacker: entries must stay under the target (no absolute
     * paths, no `..` escapes) and entry count and sizes must be sane. */
    fun unpack(zip: File, dest: File) {
        dest.mkdirs()
        // Paths are compared in canonical form, so a dest reached through a symlink still contains
        // the canonical paths of its entries.
        val root = dest.canonicalFile
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            var entries = 0
            var total = 0L
            var entry = input.nextEntry
            while (entry != null) {
                entries += 1
                // Directory entries count toward the 4,000 limit, although their folders are only
                // created as parents of files.
                check(entries <= 4_000) { "This update is not a BookBoard app." }
                if (!entry.isDirectory) {
                    // Backslashes are normalised so Windows-style names follow the same rules.
                    // Names with empty segments, such as a//b or a trailing slash, are rejected.
                    val name = entry.name.replace('\\', '/')
                    check(name.isNotBlank() && !name.startsWith("/") && name.split('/').all { it != ".." && it.isNotBlank() }) {
                        "This update is not a BookBoard app."
                    }
                    val out = File(root, name).canonicalFile
                    // The canonical check catches escapes that the name check cannot see, such as
                    // through a symlink. The separator suffix stops a sibling such as app-1.0x
                    // from passing as a prefix of app-1.0.
                    if (out != root && !out.path.startsWith(root.path + File.separator)) {
                        error("This update is not a BookBoard app.")
                    }
                    out.parentFile?.mkdirs()
                    out.outputStream().use { sink ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The 800 MiB cap counts uncompressed bytes across all entries, so it
                            // limits what is written even when the archive itself is small.
                            check(total <= 800L * 1024 * 1024) { "This update is too large." }
                            sink.write(buffer, 0, read)
                        }
                    }
                }
                entry = input.nextEntry
            }
        }
    }

    fun findLauncher(root: File): File? {
        // The walk goes at most six levels deep. It keeps files inside a bundle's Contents/MacOS
        // folder (except .dylib libraries) and files named bookboard.exe or bookboard.
        val candidates = root.walkTopDown().maxDepth(6).filter {
            it.isFile && (it.path.replace('\\', '/').let { p ->
                (p.contains(".app/Contents/MacOS/") && !p.substringAfterLast("/").contains("/") && !it.name.endsWith(".dylib")) ||
                    it.name == "bookboard.exe" ||
                    it.name == "bookboard"
            })
        }.toList()
        // Priority is bundle executable, then bookboard.exe, then bookboard; within each, the
        // first file in walk order wins.
        return candidates.firstOrNull { it.path.replace('\\', '/').contains(".app/Contents/MacOS/") }
            ?: candidates.firstOrNull { it.name == "bookboard.exe" }
            ?: candidates.firstOrNull { it.name == "bookboard" }
    }

    private fun launchCommand(launcher: File): String {
        val file = launcher.canonicalFile
        // Finds the nearest folder above the launcher whose name ends in .app, or null if there is
        // none.
        val bundle = generateSequence(file.parentFile) { it.parentFile }
            .firstOrNull { it.name.endsWith(".app") }
        // On macOS the bundle is started with open -n so a new instance runs, on Windows with start
        // (its first quoted word is a window title; % is doubled in a .cmd file). Otherwise the
        // launcher is backgrounded with &.
        return if (desktopOs() == "mac" && bundle != null) {
            "open -n ${shellQuote(bundle.absolutePath)}"
        } else if (desktopOs() == "windows") {
            "start \"\" \"${file.absolutePath.replace("%", "%%")}\""
        } else {
            "${shellQuote(file.absolutePath)} &"
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * one word: it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    private fun fetchManifest(): String {
        val manifest = URI.create("https://downloads.example/desktop/version.json")
        check(manifest.host == "downloads.example" && manifest.path == "/desktop/version.json") { "Blocked address." }
        val request = HttpRequest.newBuilder(manifest)
            .timeout(Duration.ofSeconds(20))
            .header("User-Agent", "BookBoard/1.0 (Desktop; +https://homepage.example)")
            .header("Accept", "application/json")
            .GET()
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // A 404 is read as a manifest naming version 1.0.1, which parseManifest turns into null,
        // so check reports Current.
        if (response.statusCode() == 404) {
            return """{"version":"1.0.1"}"""
        }
        check(response.statusCode() in 200..299) { "Update check failed." }
        val body = response.body()
        // The 100,000 limit counts characters and is checked only after the whole body has been
        // read.
        check(body.length <= 100_000) { "Update check was too large." }
        return body
    }

    private fun download(url: String, target: File, onProgress: (Long, Long) -> Unit) {
        // Redirects are followed here so that every hop is checked against
        // the allow-list.
        var current = URI.create(url)
        // Allows up to three requests, and each redirect uses one, so three redirects in a row
        // reach the error below. return@repeat moves to the next round with the resolved address,
        // which is checked at the top.
        repeat(3) {
            check(releaseUrlAllowed(current.toString())) { "This update address is not allowed." }
            val request = HttpRequest.newBuilder(current)
                .timeout(Duration.ofMinutes(20))
                .header("User-Agent", "BookBoard/1.0 (Desktop; +https://homepage.example)")
                .GET()
                .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() in 300..399) {
                response.body().close()
                val location = response.headers().firstValue("location").orElse(null)
                check(!location.isNullOrBlank()) { "Redirect without a location." }
                // resolve turns a relative Location into an absolute address against the current
                // one.
                current = current.resolve(location)
                return@repeat
            }
            check(response.statusCode() in 200..299) { response.body().close(); "The update could not be downloaded." }
            // declared is -1 when no length is sent. It passes the size check and is passed to
            // onProgress as the total.
            val declared = response.headers().firstValueAsLong("content-length").orElse(-1)
            check(declared <= 500L * 1024 * 1024) { response.body().close(); "This update is too large." }
            target.parentFile?.mkdirs()
            response.body().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        // Counting the bytes as they arrive enforces the 500 MiB cap even when the
                        // header is missing or understated.
                        if (done > 500L * 1024 * 1024) error("This update is too large.")
                        output.write(buffer, 0, read)
                        onProgress(done, declared)
                    }
                }
            }
            return
        }
        error("Too many redirects.")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun numbers(version: String): List<Int>? =
        version.takeIf { it.matches(Regex("""\d+(\.\d+){1,3}""")) }
            ?.split('.')
            ?.map { it.toInt() }

    private fun desktopOs(): String {
        // os.name is lowercased and searched for "mac" first, then "win". Anything else, including
        // a missing property, counts as linux.
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("mac") -> "mac"
            os.contains("win") -> "windows"
            else -> "linux"
        }
    }
}
