package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ImagePointer
import com.bririria.quartz.utils.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.coroutines.executeAsync

/**
 * Cache of resolved blossom hash -> local file URI, shared across composables for the
 * session.
 */
private val resolvedByHash = ConcurrentHashMap<String, String>()

/**
 * Resolves a community image to a model Coil can load: downloads the blossom blob lazily,
 * decrypts it with the pointer, caches plaintext on disk, and returns a `file://` URI.
 * Null if the pointer is null, while resolving (show the placeholder) or when resolving
 * fails. Pointers that can't be resolved return their URL as is, or null if it is blank.
 */
@Composable
fun rememberDecryptedConcordImageModel(
    pointer: ImagePointer?,
    accountViewModel: AccountViewModel,
    cacheDir: File,
): String? {
    if (pointer == null) return null
    if (!pointer.isResolvable()) return pointer.url.ifBlank { null }

    val model =
        produceState(
            initialValue = resolvedByHash[pointer.hash],
            pointer,
            accountViewModel,
            cacheDir,
        ) {
            // Cached across composables this session.
            value = resolvedByHash[pointer.hash]
            if (value != null) return@produceState
            value =
                withContext(Dispatchers.IO) {
                    // Any failure leaves the value null, so the placeholder stays.
                    runCatchingCancellable { resolve(pointer, accountViewModel, cacheDir) }
                        .onFailure { Log.w("ConcordImage", "Failed to resolve community image ${pointer.url}", it) }
                        .getOrNull()
                }
        }
    return model.value
}

/**
 * Downloads and decrypts one blossom blob, writing plaintext through a temp file to the
 * hash-keyed cache file so a crash mid-write never leaves a truncated file behind.
 * Returns a `file://` URI, or null if the download or decryption fails.
 */
private suspend fun resolve(
    pointer: ImagePointer,
    accountViewModel: AccountViewModel,
    cacheDir: File,
): String? {
    // Fast path for a concurrent resolve that finished while this one waited for IO. The key is
    // the raw pointer.hash, matching the lookups in the composable.
    resolvedByHash[pointer.hash]?.let { return it }
    // The hash must be hex: reject anything else before it ever becomes a cache
    // filename (path-traversal-safe).
    val hash = pointer.hash.lowercase()
    if (!SHA256_HEX.matches(hash)) return null
    val cacheFile = File(cacheDir, "concord-img-$hash")
    // An existing cache file is reused as the plaintext; it is neither downloaded nor decrypted
    // again.
    if (!cacheFile.exists()) {
        val client = accountViewModel.httpClientBuilder.okHttpClientForImage(pointer.url)
        val ciphertext =
            client.newCall(Request.Builder().url(pointer.url).build()).executeAsync().use { resp ->
                if (!resp.isSuccessful) return null
                resp.body.bytes()
            }
        // A decryption failure returns null before anything touches disk, so undecryptable blobs
        // never get a cache file.
        val plaintext = pointer.decryptOrNull(ciphertext) ?: return null
        cacheDir.mkdirs()
        // The temp file sits in the same directory as the target, so renameTo only renames it
        // there.
        val partial = File.createTempFile("concord-img-$hash", ".part", cacheDir)
        try {
            partial.writeBytes(plaintext)
            // Two coroutines resolving the same image may race here. Content is keyed by
            // hash, so an existing target means the other one wrote identical bytes;
            // success is judged by the target's existence.
            if (!partial.renameTo(cacheFile) && !cacheFile.exists()) return null
        } finally {
            // After a successful rename the temp path no longer exists; on any failure this
            // removes the leftover partial.
            partial.delete()
        }
    }
    return "file://${cacheFile.absolutePath}".also { resolvedByHash[pointer.hash] = it }
}

private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
