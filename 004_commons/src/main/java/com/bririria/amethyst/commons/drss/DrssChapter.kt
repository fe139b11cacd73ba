package com.bririria.amethyst.commons.drss

/**
 * A chapter: its start in seconds and its title.
 */
data class DrssChapter(
    val seconds: Long,
    val title: String,
)
