package com.bririria.amethyst.commons.ui.spellcheck

/**
 * One entry of the spell-check menu.
 */
data class SpellCheckMenuEntry(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
