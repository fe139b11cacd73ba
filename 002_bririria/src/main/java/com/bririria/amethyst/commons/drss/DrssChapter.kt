package com.bririria.amethyst.commons.drss

import androidx.compose.runtime.Immutable

/** A single chapter marker: where it starts and what it is called. */
@Immutable
data class DrssChapter(
    val seconds: Long,
    val title: String,
)
