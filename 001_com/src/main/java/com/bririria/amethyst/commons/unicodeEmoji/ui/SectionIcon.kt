package com.bririria.amethyst.commons.unicodeEmoji.ui

/** What the icon for a section shows: a glyph, the Favorites marker, or a pack image. */
internal sealed class SectionIcon {
    class Glyph(
        val emoji: String,
    ) : SectionIcon()

    object Favorites : SectionIcon()

    /**
     * image may be null; such a pack still gets a Pack icon.
     */
    class Pack(
        val image: String?,
    ) : SectionIcon()
}
