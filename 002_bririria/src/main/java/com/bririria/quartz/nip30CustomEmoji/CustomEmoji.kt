package com.bririria.quartz.nip30CustomEmoji

import androidx.compose.runtime.Immutable

/** NIP-30 custom emoji: a `:shortcode:` in text that an `emoji` tag points at an image. */
object CustomEmoji {
    /** A custom emoji to draw from the image at [url]. */
    @Immutable
    class ImageUrlType(
        val url: String,
    )
}
