// Stand-in for the release server (downloads.example): the release manifest and, when the server is
// started with a newer release, that release's zip holding a `bookboard` launcher stand-in.
package com.selnotra.bookboard.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/** Publishes 1.0.1 (the app's own version), or [release] built as a zip and named with its SHA-256. */
class UpdateStub(@Suppress("UNUSED_PARAMETER") data: File, private val release: String?) : StubHost {
    /** Where the release zip is served. */
    private val path = "/desktop/$release/bookboard-linux.zip"

    /** The release zip, built once at start. */
    private val zip: ByteArray? = release?.let(::build)

    override fun handle(request: StubRequest): StubResponse = when {
        request.path == "/desktop/version.json" -> json(200, manifest())
        zip != null && request.path == path -> StubResponse(200, zip, "application/zip")
        else -> notFound()
    }

    /** version.json: the release with its linux zip and checksum, or only the current version. */
    private fun manifest(): String {
        val bytes = zip ?: return """{"version":"1.0.1","notes":""}"""
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("version", release).put("notes", "Stand-in release $release.")
            .put("linux", JSONObject().put("url", "https://downloads.example$path").put("sha256", sha))
            .toString()
    }

    /** A zip with one `bookboard` script that prints, and writes beside itself, that it ran. */
    private fun build(version: String): ByteArray {
        val script = "#!/bin/sh\n" +
            "# BookBoard $version launcher stand-in: shows that the update handed over to it.\n" +
            "echo \"BookBoard $version launcher stand-in ran\" | tee \"\$(dirname \"\$0\")/launcher-ran.txt\"\n"
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("bookboard"))
            zip.write(script.toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }
}
