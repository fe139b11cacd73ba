package com.bririria.amethyst.desktop.ui.media

import com.bririria.amethyst.desktop.network.DesktopHttpClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.coroutines.executeAsync

/**
 * Saves remote media bytes to a user-chosen path.
 *
 * Downloads via [DesktopHttpClient], then writes the bytes to the file
 * picked by [pickSaveFile].
 *
 * The default filename offered is [suggestedFilename] if provided, otherwise
 * the URL's final path segment (with query params stripped).
 */
object SaveMediaAction {
    /**
     * Downloads [url] and writes it to a file chosen by the user.
     * [onProgress], when provided, is invoked with `(bytesRead, totalBytes)`
     * as data streams in; `totalBytes` is `-1` when the server doesn't send
     * Content-Length.
     * Returns the saved File, or null if the download failed or the user
     * cancelled the picker.
     */
    suspend fun saveMedia(
        url: String,
        suggestedFilename: String? = null,
        onProgress: ((bytesRead: Long, totalBytes: Long) -> Unit)? = null,
    ): File? {
        // An explicit suggestedFilename is used as is, even if blank; only the URL fallback gets
        // the "media" default. Example: "a/b/pic.jpg?w=1" gives "pic.jpg".
        val defaultName = suggestedFilename ?: url.substringAfterLast('/').substringBefore('?').ifBlank { "media" }

        // The picker runs on the main thread before any request, so cancelling returns null
        // without touching the network.
        val target = withContext(Dispatchers.Main) { pickFile(defaultName) } ?: return null

        // Blocking stream reads and file writes stay off the main thread.
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                getHttpClient().newCall(request).executeAsync().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    val total = resp.body.contentLength() // -1 if unknown
                    resp.body.byteStream().use { input ->
                        target.outputStream().use { out ->
                            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                            var written = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n == -1) break
                                out.write(buf, 0, n)
                                written += n
                                // Called on the IO thread after every chunk, so callbacks must not
                                // touch UI state directly.
                                onProgress?.invoke(written, total)
                            }
                        }
                    }
                }
                target
            } catch (e: Exception) {
                // Any exception from the request or the write gives null, same as an HTTP error.
                null
            }
        }
    }

    /** Asks where to save: [pickSaveFile]'s dialog, which a test replaces, having no screen. */
    internal var pickFile: (String) -> File? = ::pickSaveFile

    /**
     * Resolves the shared HttpClient fresh on every call.
     */
    internal fun getHttpClient(): OkHttpClient = DesktopHttpClient.currentClient()
}
