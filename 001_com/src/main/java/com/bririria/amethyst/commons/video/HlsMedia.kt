package com.bririria.amethyst.commons.video

/**
 * True for an HLS stream: a `.m3u8` playlist address, or a playlist's MIME type. Such a stream is
 * many small files, which no byte-range cache or single download holds.
 */
fun isHlsMedia(
    url: String,
    mimeType: String? = null,
): Boolean {
    val type = mimeType?.lowercase()
    if (type == "application/x-mpegurl" || type == "application/vnd.apple.mpegurl") return true
    return url.substringBefore('#').substringBefore('?').lowercase().endsWith(".m3u8")
}
