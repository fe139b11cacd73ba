package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils

import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.privateDM.send.upload.SuccessfulUploads
import com.bririria.quartz.concord.cord02Community.ImagePointer

/**
 * The upload as a NIP-92 `imeta` tag of a Concord message: `url`, `m`, and for an encrypted blob
 * `x` (sha256 of the blob), `decryption-key` and `decryption-nonce`; null without a url.
 */
fun SuccessfulUploads.toConcordImeta(): Array<String>? {
    if (pointer.url.isBlank()) return null
    return listOfNotNull(
        "imeta",
        "url ${pointer.url}",
        mimeType?.let { "m $it" },
        pointer.hash.ifBlank { null }?.let { "x $it" },
        pointer.key.ifBlank { null }?.let { "decryption-key $it" },
        pointer.nonce.ifBlank { null }?.let { "decryption-nonce $it" },
    ).toTypedArray()
}

/** The pictures of a Concord message's `imeta` tags. */
fun concordImagesOf(tags: Array<Array<String>>): List<ImagePointer> =
    tags.filter { it.firstOrNull() == "imeta" }.mapNotNull { tag ->
        val fields = tag.drop(1).associate { it.substringBefore(' ') to it.substringAfter(' ', "") }
        fields["url"]?.let { ImagePointer(it, fields["x"].orEmpty(), fields["decryption-key"].orEmpty(), fields["decryption-nonce"].orEmpty()) }
    }
