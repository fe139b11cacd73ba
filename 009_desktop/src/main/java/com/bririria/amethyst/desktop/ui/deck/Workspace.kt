package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** A named deck layout: the feeds shown as columns, by feed id, left to right. */
@Immutable
@Serializable
data class Workspace(
    val id: String,
    val name: String,
    val feedIds: List<String> = emptyList(),
)
