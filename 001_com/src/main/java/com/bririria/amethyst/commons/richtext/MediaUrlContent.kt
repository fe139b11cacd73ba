/*
 * Sorts the http(s) links of a note's text into pictures, videos and sounds by file extension. It
 * also provides a composition local through which a window can draw one of those links.
 * isAnimatedGifUrl and mediaLinksOf share the same extension reading, so a link counts as a GIF
 * exactly when it would be sorted as a picture with the gif extension.
 */
package com.bririria.amethyst.commons.richtext

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import com.bririria.quartz.nip94FileMetadata.tags.DimensionTag

/** The file extensions the note's text shows as pictures, videos and sounds, by their links. */
private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "avif", "svg")
private val videoExtensions = setOf("mp4", "mov", "webm", "m4v", "mkv", "m3u8")
private val audioExtensions = setOf("mp3", "ogg", "oga", "wav", "flac", "m4a", "aac", "opus")

private fun extensionOf(url: String): String = url.substringBefore('#').substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()

/** True when [url] names a GIF, which plays its frames instead of showing one still. */
fun isAnimatedGifUrl(url: String): Boolean = extensionOf(url) == "gif"

/** One picture named in a note: its [url], and the [uri] of the note it came from. */
@Immutable
class MediaUrlImage(
    val url: String,
    val uri: String? = null,
    val dim: DimensionTag? = null,
    val hash: String? = null,
)

/** The media links of a text, in order, by kind: pictures, videos and sounds. */
class MediaLinks(
    val images: List<String>,
    val videos: List<String>,
    val audios: List<String>,
)

/**
 * A match stops at whitespace, angle brackets and double quotes, so a link ends where surrounding
 * markup or spacing begins.
 */
private val linkPattern = Regex("""https?://[^\s<>"]+""")

/** The http(s) links of [text] whose file extension names a picture, a video or a sound. */
fun mediaLinksOf(text: String): MediaLinks {
    val links = linkPattern.findAll(text).map { it.value.trimEnd('.', ',', ')', ';', '!', '?') }.distinct().toList()
    return MediaLinks(
        images = links.filter { extensionOf(it) in imageExtensions },
        videos = links.filter { extensionOf(it) in videoExtensions },
        audios = links.filter { extensionOf(it) in audioExtensions },
    )
}

/**
 * Shows one media link [url] of a note's text, among the text's [links] (the pictures open
 * together in the lightbox). The window provides it; without one the links stay in the text only.
 */
val LocalMediaUrlView = staticCompositionLocalOf<(@Composable (url: String, links: MediaLinks) -> Unit)?> { null }
