/*
 * Maps a blob URL to the cipher that opens it, with an optional MIME type beside it. A later add
 * for the same URL replaces the cipher, and get returns null for a URL never added. The
 * ConcurrentHashMaps let writers and readers on different threads share one cache.
 */
package com.bririria.amethyst.commons.model.marmotGroups

import com.bririria.marmot.mip01Groups.MarmotGroupImageCipher
import java.util.concurrent.ConcurrentHashMap

/** The ciphers of encrypted blobs by their URL, so that whatever downloads one can decrypt it. */
class EncryptionKeyCache {
    private val ciphers = ConcurrentHashMap<String, MarmotGroupImageCipher>()
    private val mimeTypes = ConcurrentHashMap<String, String>()

    fun add(
        url: String,
        cipher: MarmotGroupImageCipher,
        mimeType: String?,
    ) {
        ciphers[url] = cipher
        if (mimeType != null) mimeTypes[url] = mimeType
    }

    fun get(url: String): MarmotGroupImageCipher? = ciphers[url]
}
