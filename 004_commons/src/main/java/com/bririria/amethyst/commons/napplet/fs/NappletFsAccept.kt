package com.bririria.amethyst.commons.napplet.fs

/**
 * One advisory "acceptable file type" rule for pick(): an exact MIME type or
 * a file extension.
 */
data class NappletFsAccept(
    val mime: String? = null,
    val extension: String? = null,
) {
    /**
     * The acceptable-type token to hand to the platform picker: the exact MIME
     * when present, else a `.ext` extension, else null (accept everything).
     */
    fun token(): String? {
        // A blank MIME counts as absent, so the extension is used instead; `txt` becomes `.txt`
        // and `.txt` is kept.
        if (!mime.isNullOrBlank()) return mime
        if (!extension.isNullOrBlank()) return if (extension.startsWith(".")) extension else ".$extension"
        return null
    }
}
