/*
 * Wraps a media location string and turns file: URIs back into local files; mediaUriOfFile builds
 * one from an Okio path.
 */
package com.bririria.amethyst.commons.service.uploads

import java.io.File
import okio.Path

/** Where a picked or made media file is: a `file://` URI (what image loaders read). */
data class MediaUri(
    val uri: String,
) {
    /** The local file, for a `file:` URI. */
    fun file(): File? = if (uri.startsWith("file:")) File(java.net.URI(uri)) else null

    /**
     * The raw URI, so it reads plainly in messages such as prepare's error.
     */
    override fun toString(): String = uri
}

fun mediaUriOfFile(path: Path): MediaUri = MediaUri(path.toFile().toURI().toString())
