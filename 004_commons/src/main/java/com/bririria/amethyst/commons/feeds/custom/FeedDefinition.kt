package com.bririria.amethyst.commons.feeds.custom

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * A feed shown in the drawer and as a deck column. Ids starting with `default-` are the bundled
 * feeds; [pinned] feeds are listed first in the drawer.
 */
@Immutable
@Serializable
data class FeedDefinition(
    val id: String,
    val title: String,
    val source: FeedSource,
    val pinned: Boolean = false,
)
