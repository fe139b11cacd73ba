package com.bririria.amethyst.commons.devtools

/** How far back a [FilterDraft] reaches: its `since` is this many [seconds] before now. */
data class SinceWindow(
    val seconds: Long,
)
