/*
 * Uploads a picked file to the first server in the account's media-server list, signing with the
 * account's signer. Every failure is reported through onError under the title "Upload failed"
 * instead of being thrown.
 */
package com.bririria.amethyst.commons.ui.uploads

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CancellationException

/**
 * Uploads [media] to the account's first media server (its kind-10063 list); the file's URL, or
 * null after telling [onError] (title, message) why not.
 */
suspend fun uploadToDefaultServer(
    media: SelectedMedia,
    account: Account,
    mediaUploader: MediaUploader,
    onError: (String, String) -> Unit,
    quality: CompressorQuality = CompressorQuality.DEFAULT,
): String? {
    // Only the first server is tried, and a failure does not fall back to the next one.
    val server = account.blossomServers().firstOrNull()
    if (server == null) {
        onError("Upload failed", "No media server: add one under Media servers")
        return null
    }
    return try {
        // An upload that returns without a URL is treated as a failure that names the server.
        mediaUploader.upload(media, quality, server, account.signer).url ?: run {
            onError("Upload failed", "$server gave no URL")
            null
        }
    } catch (e: CancellationException) {
        // Cancellation propagates so that the caller's coroutine can stop. Other errors are logged
        // and reported with their message, or with the exception's class name when it has no
        // message.
        throw e
    } catch (e: Exception) {
        Log.w("Upload", "Upload to $server failed", e)
        onError("Upload failed", e.message ?: e.javaClass.simpleName)
        null
    }
}
