package com.bririria.amethyst.commons.napplet.fs

/** Picker file-type hint. */
data class NappletFsAccept(
    val mime: String? = null,
    val extension: String? = null,
) {
    /** The single platform token: MIME wins; otherwise a normalized dot-prefixed extension. */
    fun token(): String? =
        when {
            !mime.isNullOrBlank() -> mime
            extension.isNullOrBlank() -> null
            // An extension that already has a dot is kept as is, so "jpg" and ".jpg" both give
            // ".jpg".
            extension.startsWith(".") -> extension
            else -> ".$extension"
        }
}
