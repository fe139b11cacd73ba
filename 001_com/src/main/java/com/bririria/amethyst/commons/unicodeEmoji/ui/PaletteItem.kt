package com.bririria.amethyst.commons.unicodeEmoji.ui

import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiPackState
import com.bririria.amethyst.commons.unicodeEmoji.UnicodeEmoji

/** One selectable pick: a palette entry, an emoji literal, or a custom-pack emoji. */
internal sealed class PaletteItem {
    class Palette(
        val entry: UnicodeEmoji,
    ) : PaletteItem()

    /**
     * entry may be null, so the emoji string alone must be enough to show and pick it.
     */
    class Literal(
        val emoji: String,
        val entry: UnicodeEmoji?,
    ) : PaletteItem()

    class Custom(
        val media: EmojiPackState.EmojiMedia,
    ) : PaletteItem()
}
