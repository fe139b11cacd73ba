package com.bririria.quartz.nip01Core.tags.references

/** Web addresses as people read them. */
object HttpUrlFormatter {
    /** [url] without its scheme and trailing slash: `https://mint.example/` gives `mint.example`. */
    fun displayUrl(url: String): String = url.trim().substringAfter("://").removeSuffix("/")
}
