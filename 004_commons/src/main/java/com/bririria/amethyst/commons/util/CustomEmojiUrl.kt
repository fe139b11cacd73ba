package com.bririria.amethyst.commons.util

/**
 * The image of a custom-emoji reaction kept as `:shortcode:url` (the shortcode and the URL of its
 * NIP-30 `emoji` tag); null for any other reaction.
 */
fun customEmojiUrlOrNull(reaction: String): String? {
    if (!reaction.startsWith(":")) return null
    val end = reaction.indexOf(':', 1)
    if (end < 2) return null
    return reaction.substring(end + 1).takeIf { it.startsWith("https://") || it.startsWith("http://") }
}
