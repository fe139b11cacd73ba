package com.bririria.amethyst.commons.unicodeEmoji.ui

/** One palette section: a key, a label, its icon and its items. */
private class PaletteSection(
    val key: String,
    val label: String,
    val icon: SectionIcon,
    val items: List<PaletteItem>,
)
