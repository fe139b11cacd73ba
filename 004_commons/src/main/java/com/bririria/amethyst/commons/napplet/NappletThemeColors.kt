package com.bririria.amethyst.commons.napplet

/** The three colours a napplet is themed with. */
data class NappletThemeColors(
    /** The page background. */
    val background: String,
    /** The body text. */
    val text: String,
    /** The accent. */
    val primary: String,
)
