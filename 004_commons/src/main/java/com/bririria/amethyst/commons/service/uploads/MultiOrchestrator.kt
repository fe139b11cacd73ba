/*
 * Holds the files picked for one post and uploads them one at a time in the order picked; if one
 * upload throws, the later files are not tried.
 */
package com.bririria.amethyst.commons.service.uploads

import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nipB7Blossom.BlossomUploadResult

/** The media picked for one post, uploaded one after the other. */
class MultiOrchestrator(
    items: List<SelectedMedia>,
) {
    /** One picked media file. */
    class Item(
        val media: SelectedMedia,
    )

    /**
     * Fixed at construction; its order is the order of the upload results.
     */
    private val list = items.map { Item(it) }

    fun size(): Int = list.size

    fun get(index: Int): Item = list[index]

    /**
     * Only the first video counts; VideoUploadControls uses it to decide which video controls
     * show.
     */
    fun firstVideo(): SelectedMedia? = list.firstOrNull { it.media.isVideo }?.media

    /**
     * True when any file is a JPEG, PNG or BMP that the uploader would scale.
     */
    fun hasCompressibleImage(): Boolean = list.any { it.media.isCompressible }

    /** Compresses each file at [quality] and uploads it to [server]; the descriptors, in order. */
    suspend fun upload(
        uploader: MediaUploader,
        quality: CompressorQuality,
        server: String,
        signer: NostrSigner,
    ): List<BlossomUploadResult> = list.map { uploader.upload(it.media, quality, server, signer) }
}
