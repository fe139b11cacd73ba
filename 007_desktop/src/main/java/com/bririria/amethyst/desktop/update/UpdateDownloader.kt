/*
 * Streams an update asset to a file and hashes it with SHA-256 in the same pass, then compares the
 * hex digest with the asset's sha256. A network or write failure, or a hash mismatch, deletes the
 * partial file. Each is raised as UpdateInstallException, with DOWNLOAD_FAILED or
 * VERIFICATION_FAILED respectively.
 */
package com.bririria.amethyst.desktop.update

import com.bririria.amethyst.commons.appupdate.UpdateAsset
import com.bririria.amethyst.commons.appupdate.UpdateFailure
import com.bririria.amethyst.commons.appupdate.UpdateInstallException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Downloads an update's file over HTTPS, reporting the bytes read of the total, and keeps it only
 * when its sha256 is the one the signed asset names.
 */
class UpdateDownloader(
    private val http: OkHttpClient,
) {
    fun download(
        asset: UpdateAsset,
        into: File,
        onProgress: (Long, Long) -> Unit,
    ): File {
        // Creates the destination folder so outputStream can open the file inside it.
        into.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            http.newCall(Request.Builder().url(asset.url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body
                // Prefers the asset's declared size; otherwise it uses the response's
                // Content-Length, which OkHttp reports as -1 when unknown.
                val total = asset.sizeInBytes ?: body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    into.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            read += n
                            // Called on the downloading thread after every chunk of up to 64 KiB,
                            // with the running total.
                            onProgress(read, total)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            into.delete()
            throw UpdateInstallException(UpdateFailure.DOWNLOAD_FAILED, "Download of ${asset.url} failed: ${e.message}", e)
        }
        // Lowercase hex of the 32-byte digest; the expected value is lowercased as well, so a
        // difference in letter case alone doesn't fail verification.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (hash != asset.sha256.lowercase()) {
            into.delete()
            throw UpdateInstallException(UpdateFailure.VERIFICATION_FAILED, "sha256 $hash is not ${asset.sha256}")
        }
        return into
    }
}
