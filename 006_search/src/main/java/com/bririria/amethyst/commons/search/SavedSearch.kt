package com.bririria.amethyst.commons.search

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** A search the user kept under a [label], listed on the empty search screen. */
@Immutable
@Serializable
data class SavedSearch(
    val id: String,
    val label: String,
    val query: SearchQuery,
)
