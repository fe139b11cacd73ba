/*
 * Describes a picked file by URI and MIME type, and maps file extensions to MIME types and back
 * through one shared table.
 */
package com.bririria.amethyst.commons.service.uploads

/** A picture or a video the user picked to upload, and its MIME type when known. */
data class SelectedMedia(
    val uri: MediaUri,
    val mimeType: String?,
) {
    /** Null when the type is unknown. */
    val isImage: Boolean? get() = mimeType?.startsWith("image/")

    /**
     * False, not null, when the type is unknown.
     */
    val isVideo: Boolean get() = mimeType?.startsWith("video/") == true

    /** A still image the uploader can scale and re-encode (not a GIF, SVG or WebP). */
    val isCompressible: Boolean get() = mimeType in COMPRESSIBLE_IMAGES

    companion object {
        /**
         * GIF, WebP and SVG are left out, so prepare sends them unchanged.
         */
        private val COMPRESSIBLE_IMAGES = setOf("image/jpeg", "image/png", "image/bmp")

        /**
         * Lowercase extension to MIME type; several extensions share a type, e.g. jpg and jpeg.
         */
        private val TYPES =
            mapOf(
                "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
                "bmp" to "image/bmp", "svg" to "image/svg+xml", "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime",
                "webm" to "video/webm", "mkv" to "video/x-matroska",
            )

        /** The MIME type of a file named [name], by its extension. */
        fun mimeTypeOf(name: String): String? = TYPES[name.substringAfterLast('.', "").lowercase()]

        /**
         * The reverse lookup gives the first extension listed for a type: image/jpeg gives jpg and
         * video/mp4 gives mp4; an unknown or null type gives bin.
         */
        fun extensionOf(mimeType: String?): String = TYPES.entries.firstOrNull { it.value == mimeType }?.key ?: "bin"

        /**
         * The type comes from the file name only: photo.JPG gives image/jpeg, and a name without a
         * dot gives a null type.
         */
        fun ofFile(file: java.io.File): SelectedMedia = SelectedMedia(MediaUri(file.toURI().toString()), mimeTypeOf(file.name))
    }
}
