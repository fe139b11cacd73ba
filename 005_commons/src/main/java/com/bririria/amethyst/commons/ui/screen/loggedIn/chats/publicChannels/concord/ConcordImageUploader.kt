/*
 * Takes the account's first media server and lets the MediaUploader prepare the picture. It
 * encrypts the prepared bytes with a fresh random 32-byte key and 12-byte nonce, writes the
 * ciphertext to a temporary file, and uploads that file signed by the account. The server's URL
 * completes the ImagePointer. Both temporary files are removed whether or not the upload succeeds.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.concord.cord02Community.ImagePointer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Uploads community pictures encrypted (AES-256-GCM under a new key) to the account's first media server. */
class ConcordImageUploader(
    private val account: Account,
) {
    /** [media] compressed, encrypted and uploaded: the pointer that finds and opens it. */
    suspend fun uploadEncrypted(
        media: SelectedMedia,
        mediaUploader: MediaUploader,
    ): ImagePointer {
        // Fails before any file is made when the account lists no media server.
        val server = account.blossomServers().firstOrNull() ?: throw IllegalStateException("No media server: add one under Media servers")
        val prepared = mediaUploader.prepare(media, CompressorQuality.DEFAULT)
        val blobFile = withContext(Dispatchers.IO) { File.createTempFile("concord-upload", ".bin") }
        try {
            val (blob, pointer) =
                withContext(Dispatchers.IO) {
                    ImagePointer.encrypt(prepared.file.readBytes(), RandomInstance.bytes(32), RandomInstance.bytes(12))
                }
            withContext(Dispatchers.IO) { blobFile.writeBytes(blob) }
            // Uploaded with UNCOMPRESSED quality so the encrypted blob goes out as written.
            val result = mediaUploader.upload(SelectedMedia.ofFile(blobFile), CompressorQuality.UNCOMPRESSED, server, account.signer)
            // A missing URL throws, and the finally block still deletes the blob and any temporary
            // prepared file.
            return pointer(result.url ?: throw IllegalStateException("$server gave no URL"))
        } finally {
            blobFile.delete()
            if (prepared.temporary) prepared.file.delete()
        }
    }
}
