/*
 * Fetches a webxdc archive from a list of mirrors and unpacks it into a directory, with both steps
 * capped at MAX_BYTES (64 MiB). download streams each response into the target file while hashing
 * it, and returns the target only when the bytes match the expected hash. unpack reads the zip
 * entry by entry and checks every name twice: first as text through entryPath, then as a canonical
 * path under the directory. Both functions catch their own exceptions, log them and report failure
 * rather than throwing. They share no state and can be called independently.
 */
package com.bririria.amethyst.commons.napplet.webxdc

import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.utils.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/** A webxdc app's `.xdc` zip: fetched (and checked against its sha256), then unpacked safely. */
object WebxdcArchive {
    private const val TAG = "WebxdcArchive"

    /** Largest archive and unpacked size accepted. */
    private const val MAX_BYTES = 64L * 1024 * 1024

    /**
     * Downloads the first of [urls] that answers into [target]; with a [hash], only bytes that
     * hash to it are kept. Null when none did or [cancelled] said stop.
     */
    fun download(
        client: OkHttpClient,
        urls: List<String>,
        hash: String?,
        target: File,
        cancelled: () -> Boolean,
        onProgress: (done: Long, total: Long) -> Unit,
    ): File? {
        // Repeated mirrors are tried once, in their first listed order.
        for (url in urls.distinct()) {
            if (cancelled()) return null
            val ok =
                runCatching {
                    client.newCall(Request.Builder().url(url).build()).execute().use fetch@{ response ->
                        if (!response.isSuccessful) return@fetch false
                        // OkHttp reports -1 when the length is unknown, and onProgress receives
                        // that value unchanged.
                        val total = response.body.contentLength()
                        val digest = MessageDigest.getInstance("SHA-256")
                        var done = 0L
                        // Each attempt truncates and rewrites target, so a later mirror replaces
                        // whatever an earlier one left there.
                        target.outputStream().use { out ->
                            val input = response.body.byteStream()
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Cancellation is checked between 64 KiB reads, so a stop takes
                                // effect after at most one more chunk.
                                if (cancelled()) return@fetch false
                                val n = input.read(buffer)
                                if (n < 0) break
                                done += n
                                // The check comes before the write, so the chunk that crosses the
                                // cap is never written to the file.
                                if (done > MAX_BYTES) return@fetch false
                                digest.update(buffer, 0, n)
                                out.write(buffer, 0, n)
                                onProgress(done, total)
                            }
                        }
                        // With no hash, any complete successful response is accepted. Otherwise
                        // the expected hash is lower-cased before the comparison.
                        hash == null || digest.digest().toHexKey() == hash.lowercase()
                    }
                }.getOrElse {
                    Log.w(TAG, "Could not fetch $url", it)
                    false
                }
            if (ok) return target
        }
        return null
    }

    /** Unpacks [archive] into [dir]; false when an entry would land outside it or it is too large. */
    fun unpack(
        archive: File,
        dir: File,
    ): Boolean =
        runCatching {
            // The trailing separator stops a sibling directory from passing the prefix check: with
            // dir "/a/app", base is "/a/app/", so "/a/appx/f" is rejected.
            val base = dir.canonicalPath + File.separator
            // This counter spans all entries, so the cap limits the total unpacked size, not the
            // size of each file.
            var written = 0L
            ZipInputStream(archive.inputStream().buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // The return exits unpack itself, because the lambdas are inline.
                    val path = entryPath(entry.name) ?: return false
                    // canonicalFile resolves ".." and symbolic links, which catches what the
                    // textual check in entryPath cannot see.
                    val file = File(dir, path).canonicalFile
                    if (!file.path.startsWith(base)) return false
                    if (entry.isDirectory) {
                        file.mkdirs()
                        continue
                    }
                    // This creates missing parent directories for archives that store no separate
                    // directory entries.
                    file.parentFile.mkdirs()
                    file.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = zip.read(buffer)
                            if (n < 0) break
                            written += n
                            if (written > MAX_BYTES) return false
                            out.write(buffer, 0, n)
                        }
                    }
                }
            }
            true
        }.getOrElse {
            Log.w(TAG, "Could not unpack $archive", it)
            false
        }

    /** A zip entry's path relative to the app's root, or null when it leaves the root. */
    fun entryPath(path: String): String? {
        // Backslashes count as separators, so Windows-style names are checked too. Empty and "."
        // segments are dropped: "./a//b" becomes "a/b", and "/etc/x" becomes the relative "etc/x".
        val segments = path.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        // Any ".." segment is rejected, even one that would stay inside: "a/../b" gives null. A
        // colon anywhere rejects drive-style names such as "C:x".
        if (segments.isEmpty() || segments.any { it == ".." } || ':' in path) return null
        return segments.joinToString("/")
    }
}
